/*
 * A serializable holder for a user's activity history: total distance and total time as strings,
 * the number of activities as an int, and the list of activities. Its field names match the
 * history keys in ConstantesRegistro.
 */
package com.dalnonix.registrousuarios.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class DalnonixUserHistory implements Serializable {

    private String totalDistance;

    private int totalNoOfActivities;

    private String totalTime;

    /**
     * The list stays null until it is set. The getter and setter share the same list object rather
     * than copying it.
     */
    private ArrayList<DalnonixUserHistoryActivity> activities;

    public String getTotalDistance() {
        return totalDistance;
    }

    public void setTotalDistance(String totalDistance) {
        this.totalDistance = totalDistance;
    }

    public int getTotalNoOfActivities() {
        return totalNoOfActivities;
    }

    public void setTotalNoOfActivities(int totalNoOfActivities) {
        this.totalNoOfActivities = totalNoOfActivities;
    }

    public String getTotalTime() {
        return totalTime;
    }

    public void setTotalTime(String totalTime) {
        this.totalTime = totalTime;
    }

    public ArrayList<DalnonixUserHistoryActivity> getActivities() {
        return activities;
    }

    public void setActivities(ArrayList<DalnonixUserHistoryActivity> activities) {
        this.activities = activities;
    }
}
