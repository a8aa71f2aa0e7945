/*
 * Holds one instantaneous session reading: cadence, calories, elapsed time, flat distance, heart
 * rate, power, slope, speed, a date and a virtual-speed flag. Cadence and heart rate are stored as
 * int, so their setters truncate the double they receive, and setting power overwrites calories
 * with a value derived from it. toJson writes eight of the fields, leaving out date and the
 * virtual-speed flag, while clone copies all ten.
 */
package com.dalnonix.bkoolmobile.beans;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Clase que almacena propiedades instantaneas de un valor determinado de la sesión.
 *
 */
public class BMSample implements Serializable {

    private int cadence;

    private double calories;

    private long elapsedTime;

    private double flatDistance;

    private long date;
    private boolean virtualSpeed = false;
    private int heartRate;

    private double power;

    private double slope;

    private double speed;


    public int getCadence() {
        return this.cadence;
    }

    public void setCadence(double cadence) {
        // The cast truncates toward zero, so 89.7 is stored as 89.
        this.cadence = (int) cadence;
    }

    public double getCalories() {
        return this.calories;
    }

    public void setCalories(double calories) {
        this.calories = calories;
    }

    public long getElapsedTime() {
        return this.elapsedTime;
    }

    public void setElapsedTime(long elapsedTime) {
        this.elapsedTime = elapsedTime;
    }

    public double getFlatDistance() {
        return this.flatDistance;
    }

    public void setFlatDistance(double flatDistance) {
        this.flatDistance = flatDistance;
    }

    public int getHeartRate() {
        return heartRate;
    }

    public void setHeartRate(double heartRate) {
        this.heartRate = (int) heartRate;
    }

    public double getPower() {
        return this.power;
    }

    public void setPower(double power) {
        this.power = power;
        // Calories are recomputed from power on every call, replacing any earlier setCalories
        // value, so call setCalories after setPower to keep an explicit value. Example: 220 W
        // gives 220 * 0.24 / 220 = 0.24.
        this.calories = (power * 0.24) / 220.0;
    }

    public double getSlope() {
        return this.slope;
    }

    public void setSlope(double slope) {
        this.slope = slope;
    }

    public double getSpeed() {
        return this.speed;
    }

    public void setSpeed(double speed) {
        this.speed = speed;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public boolean isVirtualSpeed() {
        return virtualSpeed;
    }

    public void setVirtualSpeed(boolean virtualSpeed) {
        this.virtualSpeed = virtualSpeed;
    }

    @Override
    public String toString() {
        return "BMSample{" +
                "cadence=" + cadence +
                ", calories=" + calories +
                ", elapsedTime=" + elapsedTime +
                ", flatDistance=" + flatDistance +
                ", heartRate=" + heartRate +
                ", power=" + power +
                ", slope=" + slope +
                ", speed=" + speed +
                ", date=" + date +
                '}';
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // Date and the virtual-speed flag are not written, so they do not survive a round trip
            // through this JSON.
            json.put("cadence", this.cadence);
            json.put("calories", this.calories);
            json.put("elapsedTime", this.elapsedTime);
            json.put("flatDistance", this.flatDistance);
            json.put("heartRate", this.heartRate);
            json.put("power", this.power);
            json.put("slope", this.slope);
            json.put("speed", this.speed);
        } catch (Exception e) {
            // If a put fails, the stack trace is printed and the object is returned with only the
            // keys added before the failure.
            e.printStackTrace();
        }
        return json;
    }


    @Override
    public BMSample clone() {
        BMSample bmSample = new BMSample();
        bmSample.cadence = cadence;
        bmSample.calories = calories;
        bmSample.elapsedTime = elapsedTime;
        bmSample.flatDistance = flatDistance;
        bmSample.heartRate = heartRate;
        bmSample.power = power;
        bmSample.slope = slope;
        bmSample.speed = speed;
        bmSample.virtualSpeed = virtualSpeed;
        bmSample.date = date;
        return bmSample;
    }
}
