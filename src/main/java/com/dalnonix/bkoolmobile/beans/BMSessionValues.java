/*
 * Tracks the live state of a running session: one current sample whose readings are overwritten as
 * they arrive, plus running totals and session maxima and averages. init resets the state. Each
 * tick, incrementDuration adds one second, and setSampleDistance followed by
 * incrementDistanceTotal adds distance and elevation. updateValues then refreshes the maxima and
 * averages from the user's stored samples through the service object.
 */
package com.dalnonix.bkoolmobile.beans;

import com.dalnonix.bkoolmobile.data.servicios.DALNONIXServiceData;
import com.dalnonix.registrousuarios.bean.DalnonixUser;

import java.util.Date;

public class BMSessionValues {
  private BMSample sample = new BMSample();

  public double totalDistance = 0.0;
  public double speedMax = 0.0;
  public double speedAvg = 0.0;
  public double powerMax = 0.0;
  public double powerAvg = 0.0;
  public double elevation = 0.0;
  public double cadenceMax = 0.0;
  public double cadenceAvg = 0.0;
  public double heartRateMax = 0.0;
  public double heartRateAvg = 0.0;
  public double slopeMax = 0.0;
  public double slopeMin = 0.0;

  public boolean targetCompleted = false;

  public void init() {
    // The sample's slope, calories and date are not reset here, so a slope left over from before
    // still feeds the elevation sums.
    sample.setElapsedTime(0);
    sample.setFlatDistance(0.0);
    totalDistance = 0;
    sample.setSpeed(0.0);
    speedMax = 0.0;
    speedAvg = 0.0;
    sample.setPower(0.0);
    powerMax = 0.0;
    powerAvg = 0.0;
    elevation = 0.0;
    sample.setCadence(0.0);
    cadenceMax = 0.0;
    cadenceAvg = 0.0;
    sample.setHeartRate(0.0);
    heartRateMax = 0.0;
    heartRateAvg = 0.0;
    slopeMax = 0.0;
    slopeMin = 0.0;
    targetCompleted = false;
  }

  public void incrementDuration() {
    // Each call counts exactly 1000 ms, whatever real time has passed, and stamps the sample with
    // the current clock time.
    sample.setElapsedTime(sample.getElapsedTime() + 1000);
    sample.setDate(new Date().getTime());
  }

  public void incrementDistanceTotal() {
    // This adds whatever distance the sample currently holds, so it must run once for each
    // setSampleDistance; calling it twice counts the same distance twice.
    totalDistance += sample.getFlatDistance();
  }

  public void setSampleDistance(double v) {
    sample.setFlatDistance(v);
    // This uses the slope already on the sample, so the slope must be set first: a slope of 0.05
    // and v = 10 add 0.05 * 100 * 10 = 50.
    elevation += (sample.getSlope() * 100) * v ;
  }

  public long getDuration() {
    return sample.getElapsedTime();
  }

  public long getDurationSeconds() {
    // Whole-number division drops the remainder, so 2500 ms gives 2.
    return sample.getElapsedTime() / 1000;
  }

  public double getDistance() {
    return totalDistance;
  }

  public double getSpeed() {
    return sample.getSpeed();
  }

  public double getPower() {
    return sample.getPower();
  }

  public double getElevation() {
    return elevation;
  }

  public int getCadence() {
    return sample.getCadence();
  }

  public int getHeartRate() {
    return sample.getHeartRate();
  }

  public double getCalories() {
    return sample.getCalories();
  }

  public BMSample getSample() {
    return sample;
  }

  public double getTotalDistance() {
    return totalDistance;
  }

  public void setTotalDistance(double totalDistance) {
    this.totalDistance = totalDistance;
  }

  //----------------------------------------------------------------------------------------------
  public void updateValues(DalnonixUser dalnonixUser, DALNONIXServiceData serviceData){

    // Each maximum and each average is its own service query over all of the user's stored
    // samples, which makes eight queries per call.
    speedMax     = serviceData.obtenerSampleMaximoValor(dalnonixUser.getId(), "speed");
    speedAvg     = serviceData.obtenerSampleMediaValor(dalnonixUser.getId(), "speed");

    powerMax     = serviceData.obtenerSampleMaximoValor(dalnonixUser.getId(), "power");
    powerAvg     = serviceData.obtenerSampleMediaValor(dalnonixUser.getId(), "power");

    cadenceMax   = serviceData.obtenerSampleMaximoValor(dalnonixUser.getId(), "cadence");
    cadenceAvg   = serviceData.obtenerSampleMediaValor(dalnonixUser.getId(), "cadence");

    heartRateMax = serviceData.obtenerSampleMaximoValor(dalnonixUser.getId(), "heartRate");
    heartRateAvg = serviceData.obtenerSampleMediaValor(dalnonixUser.getId(), "heartRate");

    // Only the current slope is compared. Because both extremes start at 0, slopeMax never goes
    // below 0 and slopeMin never goes above 0: if every slope is 0.03, slopeMin stays 0.
    slopeMax     = Math.max(sample.getSlope(), slopeMax);
    slopeMin     = Math.min(sample.getSlope(), slopeMin);
  }
}
