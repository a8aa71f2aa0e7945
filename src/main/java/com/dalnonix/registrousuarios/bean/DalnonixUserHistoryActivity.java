/*
 * Carries one activity from the user's server history as plain fields filled by setters, and only
 * totalDistance can be read back. Every field is a primitive, a String or a Date, all of them
 * serializable, so Java's default serialization stores the object as it is.
 */
package com.dalnonix.registrousuarios.bean;

import java.io.Serializable;
import java.util.Date;

/**
 * Actividad subida por el usuario tal como la devuelve el historial del servidor. Serializable
 * porque DalnonixUserHistory guarda una lista de ellas.
 */
public class DalnonixUserHistoryActivity implements Serializable {

    private String activity;
    private float calories;
    private Date date;
    private float distance;
    private int effort;
    private String id;
    private String name;
    private int score;
    private int time;
    private float totalAscent;
    private float totalDistance;
    private int totalTime;
    private String type;

    public void setActivity(String activity) {
        this.activity = activity;
    }

    public void setCalories(float calories) {
        this.calories = calories;
    }

    /**
     * Keeps the given Date object itself, so changing that object later also changes this
     * activity's date.
     */
    public void setDate(Date date) {
        this.date = date;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    public void setEffort(int effort) {
        this.effort = effort;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public void setTotalAscent(float totalAscent) {
        this.totalAscent = totalAscent;
    }

    /**
     * This is the only getter, so totalDistance is the one value other code can read from an
     * instance.
     */
    public float getTotalDistance() {
        return totalDistance;
    }

    public void setTotalDistance(float totalDistance) {
        this.totalDistance = totalDistance;
    }

    public void setTotalTime(int totalTime) {
        this.totalTime = totalTime;
    }

    public void setType(String type) {
        this.type = type;
    }
}
