/*
 * Pairs one power zone's share of the session samples with its raw sample count, and can write the
 * pair as JSON. generateTimeZones counts the samples that fall inside each of the user's power
 * zones, then builds one entry per zone, in the same order the user's zones are returned.
 */
package com.dalnonix.bkoolmobile.beans;

import com.dalnonix.bkoolmobile.data.servicios.DALNONIXServiceData;
import com.dalnonix.registrousuarios.bean.DalnonixUser;
import com.dalnonix.registrousuarios.bean.DalnonixUserZone;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONObject;

public class BMTimeZone implements Serializable {

  private double percent;
  /**
   * Holds a number of samples, not a unit of time, when built by generateTimeZones.
   */
  private long zoneTime;

  public BMTimeZone() {
  }

  public BMTimeZone(double percent, long zoneTime) {
    this.percent = percent;
    this.zoneTime = zoneTime;
  }

  public double getPercent() {
    return percent;
  }

  public void setPercent(double percent) {
    this.percent = percent;
  }

  public long getZoneTime() {
    return zoneTime;
  }

  public void setZoneTime(long zoneTime) {
    this.zoneTime = zoneTime;
  }

  @Override
  public String toString() {
    return "BMTimeZone{" +
            "percent=" + percent +
            ", zoneTime=" + zoneTime +
            '}';
  }

  public JSONObject toJson() {

    JSONObject jsonTimeZone = new JSONObject();
    try {
      jsonTimeZone.put("percent", percent);
      jsonTimeZone.put("zoneTime", zoneTime);
    } catch (Exception e) {
      e.printStackTrace();
    }

    return jsonTimeZone;
  }

  //----------------------------------------------------------------------------------------------
  public static ArrayList<BMTimeZone> generateTimeZones(DalnonixUser dalnonixUser, DALNONIXServiceData serviceData){
    // This first pass writes each count back into the user's own zone objects. The second loop
    // reads those counts, so this pass has to run first.
    for (DalnonixUserZone dalnonixUserZone : dalnonixUser.getPowerZones())
      dalnonixUserZone.setNumSamples(serviceData.obtenerNumeroSamples(dalnonixUser.getId(), "power", dalnonixUserZone.getLowerLimit(), dalnonixUserZone.getUpperLimit()));

    // percent is a fraction from 0 to 1, not 0 to 100: 30 of 120 samples gives 0.25. With no
    // samples yet every zone gets 0.
    int totalSamples = serviceData.obtenerNumeroSamples(dalnonixUser.getId());

    ArrayList<BMTimeZone> timeZones = new ArrayList<>();

    for (DalnonixUserZone dalnonixUserZone : dalnonixUser.getPowerZones())
      timeZones.add(new BMTimeZone(totalSamples == 0 ? 0 : dalnonixUserZone.getNumSamples()/(double)totalSamples, dalnonixUserZone.getNumSamples()));

    return timeZones;
  }
}
