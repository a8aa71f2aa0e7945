/*
 * Holds the figures that summarise one training session and writes them out as a JSON object.
 * generateData builds an instance from the samples stored for one user through the service object:
 * the last sample gives the total time, the earliest sample date gives the session date, and the
 * full sample list is attached. Every other figure keeps its default unless set elsewhere.
 */
package com.dalnonix.bkoolmobile.beans;

import com.dalnonix.bkoolmobile.data.servicios.DALNONIXServiceData;
import com.dalnonix.registrousuarios.bean.DalnonixUser;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class BMSessionData implements Serializable {
  private BMMeasure cadence = new BMMeasure();
  private BMMeasure calories = new BMMeasure();

  private long date;
  private double maxClimb;
  private double minClimb;
  private long movingTime;
  private double percentOfTotal;
  /**
   * Starts as null until setSamples or generateData assigns it, and toJSon writes an empty array
   * in that case.
   */
  private ArrayList<BMSample> samples;
  private double totalDistance;
  private long totalTime;

  private BMMeasure heartRate = new BMMeasure();
  private BMMeasure power = new BMMeasure();
  private BMMeasure speed = new BMMeasure();

  public long getDate() {
    return date;
  }

  public void setDate(long date) {
    this.date = date;
  }

  public double getTotalDistance() {
    return totalDistance;
  }

  public void setTotalDistance(double totalDistance) {
    this.totalDistance = totalDistance;
  }

  public long getTotalTime() {
    return totalTime;
  }

  /**
   * Takes an int, which is widened into the long field.
   */
  public void setTotalTime(int totalTime) {
    this.totalTime = totalTime;
  }

  public ArrayList<BMSample> getSamples() {
    return samples;
  }

  public void setSamples(ArrayList<BMSample> samples) {
    this.samples = samples;
  }

  @Override
  public String toString() {
    return "BMSessionData{" +
            "date=" + date +
            ", maxClimb=" + maxClimb +
            ", minClimb=" + minClimb +
            ", movingTime=" + movingTime +
            ", percentOfTotal=" + percentOfTotal +
            ", totalDistance=" + totalDistance +
            ", totalTime=" + totalTime +
            ", cadence=" + cadence +
            ", calories=" + calories +
            ", heartRate=" + heartRate +
            ", power=" + power +
            ", speed=" + speed +
            ", samples=" + samples +
            '}';
  }

  public JSONObject toJSon() {

    JSONObject jsonSesion = new JSONObject();

    try {
      jsonSesion.put("date", date);
      jsonSesion.put("maxClimb", maxClimb);
      jsonSesion.put("movingTime", movingTime);
      jsonSesion.put("percentOfTotal", percentOfTotal);
      jsonSesion.put("totalDistance", totalDistance);
      jsonSesion.put("totalTime", totalTime);

      // Under org.json, putting a null value removes the key, so a null measure leaves its key out
      // instead of writing JSON null.
      jsonSesion.put("cadence", (cadence != null) ? cadence.toJson() : null);
      jsonSesion.put("calories",  (calories != null) ? calories.toJson() : null);
      jsonSesion.put("heartRate",  (heartRate != null) ? heartRate.toJson() : null);
      jsonSesion.put("power",  (power != null) ? power.toJson() : null);
      jsonSesion.put("speed",  (speed != null) ? speed.toJson() : null);

      JSONArray jsonSamples = new JSONArray();
      if (samples != null) {
        for (BMSample sample : samples)
          jsonSamples.put(sample.toJson());
      }
      jsonSesion.put("samples", jsonSamples);
    } catch (Exception e) {
      e.printStackTrace();
    }

    return jsonSesion;
  }

  //----------------------------------------------------------------------------------------------
  public static BMSessionData generateData(DalnonixUser dalnonixUser, DALNONIXServiceData serviceData){


    BMSessionData mSessionData = new BMSessionData();

    // Elapsed time is divided by 1000 with whole-number division, so 125400 becomes 125. With no
    // last sample, totalTime stays 0.
    BMSample lastSample = serviceData.obtenerSampleUltimo(dalnonixUser.getId());

    if (lastSample != null)
      mSessionData.totalTime = lastSample.getElapsedTime() / 1000;

    // The smallest "date" among the user's stored samples, meaning the earliest one, becomes the
    // session date.
    mSessionData.date = serviceData.obtenerSampleMinimoValor(dalnonixUser.getId(), "date");
    // The summary covers the whole session, so the share is fixed at 100.
    mSessionData.percentOfTotal = 100;
    mSessionData.samples = serviceData.obtenerSamplesSesion(dalnonixUser.getId());

    return mSessionData;
  }
}
