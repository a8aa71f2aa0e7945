/*
 * Holds a session target of a type, a time and a distance, each as one int. Time is kept as total
 * minutes and split into hours and minutes with base 60. Distance is split into parts of 1000, 100
 * and 10 and formatted by dividing by 1000. A value of 0 means that part of the target is not set.
 */
package com.dalnonix.bkoolmobile.beans;

import java.io.Serializable;
import java.text.DecimalFormat;

public class BMTarget implements Serializable {

  //--------------------------------------------------------------------------------------------
  public final static int TYPE_NONE = 0;
  public final static int TYPE_ERG = 1;
  public final static int TYPE_SLOPE = 2;
  public final static int TYPE_FREE = 3;


  /**
   * Base 60 splits time; the divisors 1000, 100 and 10 split the distance into its three shown
   * parts.
   */
  private static final int TIME_HOURS_OFFSET = 60;
  private static final int TIME_DMS_OFFSET = 10;
  private static final int TIME_KMS_OFFSET = 1000;
  private static final int TIME_HMS_OFFSET = 100;

  private static final int SECONDS_IN_MINUTE = 60;

  //--------------------------------------------------------------------------------------------
  private int type = TYPE_ERG;
  private int time = 0;
  private int distance = 0;


  //--------------------------------------------------------------------------------------------
  public BMTarget() {
  }

  public BMTarget(int time, int distance) {
    this.time = time;
    this.distance = distance;
  }

  //--------------------------------------------------------------------------------------------
  public int getTime() {
    return time;
  }

  public int getTimeInSeconds(){
    // Minutes are converted to seconds, so 90 gives 5400.
    return (time * SECONDS_IN_MINUTE);
  }

  public int getHours() {
    // For time 135, getHours gives 2, getMinutes gives 15, and getTimeFormatted gives "02:15".
    return time / TIME_HOURS_OFFSET;
  }

  public int getMinutes() {
    return time % TIME_HOURS_OFFSET;
  }

  public String getTimeFormatted() {
    String txtTime = "";

    // When time is 0, the result is an empty string, not "00:00".
    if (time != 0) {
      DecimalFormat df = new DecimalFormat("00");

      int hours = getHours();
      int minutes = getMinutes();
      txtTime = df.format(hours) + ":" + df.format(minutes);
    }

    return txtTime;
  }

  public void setTime(int time) {
    this.time = time;
  }

  public void setTime(int hours, int minutes) {
    // Minutes are not range-checked, so setTime(1, 75) stores 135, the same as setTime(2, 15).
    this.time = (hours * TIME_HOURS_OFFSET) + minutes;
  }


  //--------------------------------------------------------------------------------------------
  public int getDistance() {
    return distance;
  }

  public int getKms() {
    return distance / TIME_KMS_OFFSET;
  }

  public int getHms() {
    // For 12345: getKms gives 12, getHms gives 123 % 10 = 3, and getDms gives 1234 % 10 = 4. The
    // last digit is not exposed.
    return (distance / TIME_HMS_OFFSET) % TIME_DMS_OFFSET;
  }

  public int getDms() {
    return (distance / TIME_DMS_OFFSET) % TIME_DMS_OFFSET;
  }

  public String getDistanceFormatted() {
    String txtDistance = "";

    if (distance != 0) {
      DecimalFormat df = new DecimalFormat("#0.0");

      // The pattern "#0.0" keeps one decimal: 12345 shows as "12.3" and 500 as "0.5".
      txtDistance = df.format((double) distance / TIME_KMS_OFFSET);
    }

    return txtDistance;
  }


  public void setDistance(int distance) {
    this.distance = distance;
  }

  public void setDistance(int kms, int hms, int dms) {
    // setDistance(12, 3, 4) stores 12000 + 300 + 40 = 12340, so the last digit is always 0 through
    // this setter.
    this.distance = (kms * TIME_KMS_OFFSET) + (hms * TIME_HMS_OFFSET) + (dms * TIME_DMS_OFFSET);
  }

  public boolean isDistance(){ return(distance != 0);  }
  public boolean isTime(){ return(time != 0);  }


  public int getType() {
    return type;
  }

  public void setType(int type) {
    this.type = type;
  }
}
