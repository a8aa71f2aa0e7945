/*
 * Describes one on-screen session metric by numeric id, display name, graph flag and unit text,
 * and turns it into display output. getValueFormatted uses the id to pick a BMSessionValues field
 * and formats it. It falls back to the KPI_VALUE_NONE string when the value is not positive or the
 * id is unknown. getIconRKpi picks an icon per metric family. The static zone methods find the
 * DalnonixUserZone that contains a value, then map that zone's name to one of six drawables
 * through two parallel arrays. Equality and hashing use only the id.
 */
package com.dalnonix.bkoolmobile.beans;

import android.content.Context;

import com.dalnonix.bkoolmobile.R;
import com.dalnonix.registrousuarios.bean.DalnonixUserZone;

import java.util.List;
import java.util.Locale;

public class BMIndicator {

    public static final int ID_DISTANCE = 1;
    public static final int ID_SPEED = 2;
    public static final int ID_HEART_RATE = 3;
    public static final int ID_SPEED_MAX = 4;
    public static final int ID_SPEED_AVERAGE = 5;
    public static final int ID_POWER = 6;
    public static final int ID_POWER_MAX = 7;
    public static final int ID_POWER_AVERAGE = 8;
    /**
     * The ids are not contiguous; both switches below treat any id without a constant as unknown.
     */
    public static final int ID_CADENCE = 12;
    public static final int ID_CADENCE_MAX = 13;
    public static final int ID_CADENCE_AVERAGE = 14;
    public static final int ID_HEART_RATE_MAX = 15;
    public static final int ID_HEART_RATE_AVERAGE = 16;
    public static final int ID_CALORIES = 17;

    private int id;
    private String name;
    private boolean hasGraph;
    private String measure;

    /**
     * This array runs parallel to ZONE_RESOURCES: the name at index i selects the drawable at the
     * same index, so both arrays must keep the same order and length.
     */
    private static final String[] ZONE_NAMES = {
            "RECOVERY",
            "ENDURANCE",
            "TEMPO",
            "THRESHOLD",
            "VO2",
            "ANAEROBIC"
    };

    private static final int[] ZONE_RESOURCES = {
            R.drawable.session_ico_indicator_z1,
            R.drawable.session_ico_indicator_z2,
            R.drawable.session_ico_indicator_z3,
            R.drawable.session_ico_indicator_z4,
            R.drawable.session_ico_indicator_z5,
            R.drawable.session_ico_indicator_z6,
    };

    public BMIndicator(int id, String name, boolean hasGraph, String measure) {
        this.id = id;
        this.name = name;
        this.hasGraph = hasGraph;
        this.measure = measure;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isHasGraph() {
        return hasGraph;
    }

    public void setHasGraph(boolean hasGraph) {
        this.hasGraph = hasGraph;
    }

    public String getMeasure() {
        return measure;
    }

    public void setMeasure(String measure) {
        this.measure = measure;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Using getClass rather than instanceof means a subclass instance is never equal to a
        // plain BMIndicator, even with the same id.
        if (o == null || getClass() != o.getClass()) return false;

        BMIndicator that = (BMIndicator) o;

        // Two indicators with the same id are equal even if their name, graph flag or unit differ,
        // so lists and hash sets treat them as one.
        return id == that.id;

    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        return "BMIndicator{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", hasGraph=" + hasGraph +
                ", measure='" + measure + '\'' +
                '}';
    }

    /**
     * Retorna el valor de la cadena formateada.
     */
    public String getValueFormatted(BMSessionValues values, Context context) {
        // This text is loaded on every call and returned both for non-positive values and for ids
        // no case matches.
        String defaultValue = context.getString(R.string.KPI_VALUE_NONE);
        switch (id) {
            case ID_DISTANCE:
                // The shown number is the total distance divided by 1000, with two decimals.
                return values.getDistance() > 0 ? String.format(Locale.getDefault(), "%.2f", (values.getTotalDistance() / 1000)) : defaultValue;
            case ID_SPEED:
                return values.getSpeed() > 0 ? String.format(Locale.getDefault(), "%.2f", values.getSpeed()) : defaultValue;
            case ID_HEART_RATE:
                return values.getHeartRate() > 0 ? String.valueOf(values.getHeartRate()) : defaultValue;
            case ID_SPEED_MAX:
                return values.speedMax > 0 ? String.format(Locale.getDefault(), "%.2f", values.speedMax) : defaultValue;
            case ID_SPEED_AVERAGE:
                return values.speedAvg > 0 ? String.format(Locale.getDefault(), "%.2f", values.speedAvg) : defaultValue;
            case ID_POWER:
                // Current and maximum power are cast to int, which drops any fraction, while
                // average power keeps two decimals.
                return values.getPower() > 0 ? String.valueOf((int) values.getPower()) : defaultValue;
            case ID_POWER_MAX:
                return values.powerMax > 0 ? String.valueOf((int) values.powerMax) : defaultValue;
            case ID_POWER_AVERAGE:
                // Formatting with Locale.getDefault makes the decimal separator follow the device
                // locale.
                return values.powerAvg > 0 ? String.format(Locale.getDefault(), "%.2f", values.powerAvg) : defaultValue;
            case ID_CADENCE:
                return values.getCadence() > 0 ? String.valueOf(values.getCadence()) : defaultValue;
            case ID_CADENCE_MAX:
                return values.cadenceMax > 0 ? String.valueOf(values.cadenceMax) : defaultValue;
            case ID_CADENCE_AVERAGE:
                return values.cadenceAvg > 0 ? String.format(Locale.getDefault(), "%.2f", values.cadenceAvg) : defaultValue;
            case ID_HEART_RATE_MAX:
                return values.heartRateMax > 0 ? String.valueOf(values.heartRateMax) : defaultValue;
            case ID_HEART_RATE_AVERAGE:
                return values.heartRateAvg > 0 ? String.format(Locale.getDefault(), "%.2f", values.heartRateAvg) : defaultValue;
            case ID_CALORIES:
                return values.getCalories() > 0 ? String.format(Locale.getDefault(), "%.2f", values.getCalories()) : defaultValue;

        }
        return defaultValue;
    }

    /**
     * Devuelve el icono que se muestra en la pantalla para representar al indicador.
     */
    public int getIconRKpi() {
        switch (id) {
            case ID_DISTANCE:
            case ID_SPEED:
            case ID_SPEED_MAX:
            case ID_SPEED_AVERAGE:
                return R.drawable.session_ico_indicator_speed;
            case ID_HEART_RATE:
            case ID_HEART_RATE_MAX:
            case ID_HEART_RATE_AVERAGE:
                return R.drawable.session_ico_indicator_pulse;
            case ID_POWER:
            case ID_POWER_MAX:
            case ID_POWER_AVERAGE:
                return R.drawable.session_ico_indicator_power;
            case ID_CADENCE:
            case ID_CADENCE_MAX:
            case ID_CADENCE_AVERAGE:
                return R.drawable.session_ico_indicator_cadence;
            case ID_CALORIES:
                return R.drawable.session_ico_indicator_calories;
            default:
                // Unknown ids return 0, which is not a drawable id.
                return 0;
        }
    }

    /**
     * Devuelve el resource del icono que se mostrará dependiendo de las zones definidas en el parametro zones
     * y el valor. La ultima zona no tiene limite superior.
     */
    public static int getZoneResource(double value, List<DalnonixUserZone> zones) {
        // A null list returns 0.
        if (zones != null) {
            int size = zones.size();
            for (int i = 0; i < size; i++) {
                DalnonixUserZone zone = zones.get(i);
                // Zones are checked in list order and the first match wins. The lower limit is
                // inclusive and the upper exclusive, except for the last zone, which takes
                // anything at or above its lower limit. Example: with zones [0,100) and [100,150),
                // a value of 200 matches the second zone because it is last.
                if (value >= zone.getLowerLimit() &&
                        ((value < zone.getUpperLimit()) || (i == size - 1))) {
                    // Comprobamos el nombre de la zona
                    String zoneName = zone.getName();
                    int index = 0;
                    for (String name : ZONE_NAMES) {
                        if (name.equals(zoneName)) {
                            return ZONE_RESOURCES[index];
                        }
                        index++;
                    }
                    // A matching zone whose name is not in ZONE_NAMES returns 0 at once; later
                    // zones are not tried.
                    return 0;
                }
            }
        }

        return 0;
    }

    /**
     * Devuelve el resource del icono de la zona de HEARTRATE que contiene el valor; a diferencia de
     * getZoneResource, la ultima zona tambien respeta su limite superior.
     */
    public static int getHeartRateResource(double value, List<DalnonixUserZone> zones) {
        if (null != zones) {
            for (DalnonixUserZone zone : zones) {
                // Here the upper limit applies to every zone, so with zones [0,100) and [100,150)
                // a value of 200 matches none and the method returns 0.
                if (value >= zone.getLowerLimit() &&
                        (value < zone.getUpperLimit())) {
                    // Comprobamos el nombre de la zona
                    String zoneName = zone.getName();
                    int index = 0;
                    for (String name : ZONE_NAMES) {
                        if (name.equals(zoneName)) {
                            return ZONE_RESOURCES[index];
                        }
                        index++;
                    }
                    return 0;
                }
            }
        }
        return 0;
    }
}
