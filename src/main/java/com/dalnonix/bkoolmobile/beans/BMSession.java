/*
 * Models a training session as a whole: type and mode string constants, summary figures (distance,
 * total and moving time, climb, descent, slope range), terrain and time-zone lists, and up to
 * three BMSessionData phases. generateSession builds a session from the user's stored samples,
 * read through DALNONIXServiceData, together with the running BMSessionValues. toJson turns the
 * session into a JSONObject, with each terrain and time-zone entry and each phase present
 * serialized through its own JSON method.
 */
package com.dalnonix.bkoolmobile.beans;

import com.dalnonix.bkoolmobile.data.servicios.DALNONIXServiceData;
import com.dalnonix.registrousuarios.bean.DalnonixUser;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Java serialization of a session succeeds only if the BMTerrain, BMTimeZone and BMSessionData
 * objects it holds are serializable too.
 */
public class BMSession implements Serializable {
    /**
     * Correspondiente a la sesion indoor
     */
    public static String TYPE_INDOOR = "INDOOR";
    /**
     * correspondiente a la sesion outdoor
     */
    public static String TYPE_OUTDOOR = "OUTDOOR";
    /**
     * correspondiente a la sesion test
     */
    public static String TYPE_TEST = "TEST";

    /**
     * correspondiente al modo de points
     */
    public static String MODE_POINTS = "POINTS";
    /**
     * correspondiente al modo de eliminación
     */
    public static String MODE_ELIMINATION = "ELIMINATION";
    /**
     * correspondiente al modo de workOut
     */
    public static String MODE_WORKOUT = "WORKOUT";
    /**
     * correspondiente al modo de timeTrial
     */
    public static String MODE_TIME_TRIAL = "TIME_TRIAL";
    /**
     * correspondiente al modo de teamSprint
     */
    public static String MODE_TEAM_SPRINT = "TEAM_SPRINT";
    /**
     * correspondiente al modo de keirin
     */
    public static String MODE_KEIRIN = "KEIRIN";
    /**
     * correspondiente al modo de pursuit
     */
    public static String MODE_PURSUIT = "PURSUIT";
    /**
     * correspondiente al modo de teamPursuit
     */
    public static String MODE_TEAM_PURSUIT = "TEAM_PURSUIT";
    /**
     * correspondiente al modo de hourRecord
     */
    public static String MODE_HOUR_RECORD = "HOUR_RECORD";
    /**
     * correspondiente al modo launchedStart
     */
    public static String MODE_LAUNCHED = "LAUNCHED";
    /**
     * correspondiente al modo de ruta
     */
    public static String MODE_ROUTE = "ROUTE";

    /**
     * Identificador de Android.
     */
    public static int HARDWARE_ID_ANDROID = 21;

    /**
     * Id de la sesion
     */
    private int sessionId;

    /**
     * Desnivel positivo
     */
    private double climb;

    /**
     * Completado
     */
    private boolean completed;

    /**
     * Desnivel negativo
     */
    private double descent;

    /**
     * Hardware Id en el que se hizo la sesión
     */
    private int hardwareId = HARDWARE_ID_ANDROID;

    /**
     * El minimo slope de la sesión
     */
    private double minSlope;

    /**
     * El maximo slope de la sesión
     */
    private double maxSlope;

    /**
     * modo en el que se ha realizado la sesion
     */
    private String mode;

    /**
     * tipo indoor, outdoor o test
     */
    private String sessionType;

    /**
     * tiempo en movimiento
     */
    private long movingTime;

    /**
     * fecha de inicio de sesion
     */
    private long startTime;
    /**
     * lista de terrain
     */
    private ArrayList<BMTerrain> terrain;
    /**
     * zonas por las que se pasado
     */
    private ArrayList<BMTimeZone> timeZones;
    /**
     * distancia recorrida
     */
    private double totalDistance;
    /**
     * tiempo total
     */
    private long totalTime;
    /**
     * vuelta a la calma
     */
    private BMSessionData coolDown;
    /**
     * sesion principal
     */
    private BMSessionData mainSession;
    /**
     * calentamiento
     */
    private BMSessionData warmUp;


    public int getSessionId() {
        return sessionId;
    }

    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    public double getClimb() {
        return climb;
    }

    public void setClimb(double climb) {
        this.climb = climb;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public double getDescent() {
        return descent;
    }

    public void setDescent(double descent) {
        this.descent = descent;
    }

    public int getHardwareId() {
        return hardwareId;
    }

    public void setHardwareId(int hardwareId) {
        this.hardwareId = hardwareId;
    }

    public double getMinSlope() {
        return minSlope;
    }

    public void setMinSlope(double minSlope) {
        this.minSlope = minSlope;
    }

    public double getMaxSlope() {
        return maxSlope;
    }

    public void setMaxSlope(double maxSlope) {
        this.maxSlope = maxSlope;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getSessionType() {
        return sessionType;
    }

    public void setSessionType(String sessionType) {
        this.sessionType = sessionType;
    }

    public long getMovingTime() {
        return movingTime;
    }

    public void setMovingTime(long movingTime) {
        this.movingTime = movingTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public ArrayList<BMTerrain> getTerrain() {
        return terrain;
    }

    public void setTerrain(ArrayList<BMTerrain> terrain) {
        this.terrain = terrain;
    }

    public ArrayList<BMTimeZone> getTimeZones() {
        return timeZones;
    }

    public void setTimeZones(ArrayList<BMTimeZone> timeZones) {
        this.timeZones = timeZones;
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
     * The parameter is an int while the field and getter are long, so this setter cannot store
     * values above Integer.MAX_VALUE; generateSession assigns the field directly instead.
     */
    public void setTotalTime(int totalTime) {
        this.totalTime = totalTime;
    }

    public BMSessionData getCoolDown() {
        return coolDown;
    }

    public void setCoolDown(BMSessionData coolDown) {
        this.coolDown = coolDown;
    }

    public BMSessionData getMainSession() {
        return mainSession;
    }

    public void setMainSession(BMSessionData mainSession) {
        this.mainSession = mainSession;
    }

    public BMSessionData getWarmUp() {
        return warmUp;
    }

    public void setWarmUp(BMSessionData warmUp) {
        this.warmUp = warmUp;
    }

    @Override
    public String toString() {
        return "BMSession{" +
                "sessionId=" + sessionId +
                ", climb=" + climb +
                ", completed=" + completed +
                ", descent=" + descent +
                ", hardwareId=" + hardwareId +
                ", minSlope=" + minSlope +
                ", maxSlope=" + maxSlope +
                ", mode='" + mode + '\'' +
                ", sessionType='" + sessionType + '\'' +
                ", movingTime=" + movingTime +
                ", startTime=" + startTime +
                ", terrain=" + terrain +
                ", timeZones=" + timeZones +
                ", totalDistance=" + totalDistance +
                ", totalTime=" + totalTime +
                ", coolDown=" + coolDown +
                ", mainSession=" + mainSession +
                ", warmUp=" + warmUp +
                '}';
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("sessionId", this.sessionId);
            json.put("climb", this.climb);
            json.put("completed", this.completed);
            json.put("descent", this.descent);
            json.put("hardwareId", this.hardwareId);
            json.put("minSlope", this.minSlope);
            json.put("maxSlope", this.maxSlope);
            json.put("mode", this.mode);
            json.put("sessionType", this.sessionType);
            json.put("movingTime", this.movingTime);
            json.put("startTime", this.startTime);

            // Terrain
            JSONArray terrain = new JSONArray();
            // A null list is written as an empty array, so the output always contains a "terrain"
            // array.
            if (this.terrain != null) {
                for (BMTerrain bmTerrain : this.terrain) {
                    terrain.put(bmTerrain.toJson());
                }
            }
            json.put("terrain", terrain);

            // TimeZones
            JSONArray timeZones = new JSONArray();
            if (this.timeZones != null) {
                for (BMTimeZone bmTimeZone : this.timeZones) {
                    timeZones.put(bmTimeZone.toJson());
                }
            }
            json.put("timeZones", timeZones);

            json.put("totalDistance", this.totalDistance);
            json.put("totalTime", this.totalTime);
            // Passing null to JSONObject.put removes the key, so a missing phase is left out of
            // the output entirely, unlike the lists above, which always appear.
            json.put("coolDown", coolDown != null ? coolDown.toJSon() : null);
            json.put("mainSession", mainSession != null ? mainSession.toJSon() : null);
            json.put("warmUp", this.warmUp != null ? this.warmUp.toJSon() : null);
        } catch (Exception e) {
            // If any step fails, the stack trace is printed and the partially filled object is
            // returned.
            e.printStackTrace();
        }

        return json;
    }

    /**
     * The user and the service data must not be null, since both are used without checks. The main
     * phase has to be generated and given its distance before the session totals are copied from
     * it at the end.
     */
    public static BMSession generateSession(DalnonixUser user, BMSessionValues bmSessionValues, DALNONIXServiceData dalnonixServiceData) {

        BMSession session = new BMSession();

        // Fecha inicial
        BMSample bmSample = dalnonixServiceData.obtenerSamplePrimero(user.getId());
        if (bmSample != null) {
            // This start time is overwritten further down by the smallest stored sample date.
            session.setStartTime(bmSample.getDate());
        }

        session.coolDown = null;
        session.mainSession = BMSessionData.generateData(user, dalnonixServiceData);
        // Replaces whatever distance generateData computed with the running total from
        // BMSessionValues; the session's totalDistance is read back from the main phase below, so
        // this line must come first.
        session.mainSession.setTotalDistance(bmSessionValues.getTotalDistance());
        session.warmUp = null;
        session.completed = bmSessionValues.targetCompleted;
        session.maxSlope = bmSessionValues.slopeMax;
        session.minSlope = bmSessionValues.slopeMin;

        // Mode and type are fixed, so every session built here is a ROUTE session of type INDOOR,
        // whatever the input.
        session.mode = BMSession.MODE_ROUTE;
        session.sessionType = TYPE_INDOOR;
        // Overwrites the start time taken from the first sample, so the session starts at the
        // smallest "date" value stored for the user.
        session.startTime = dalnonixServiceData.obtenerSampleMinimoValor(user.getId(), "date");
        // With terrain null, toJson writes it as an empty array.
        session.terrain = null;

        session.timeZones = BMTimeZone.generateTimeZones(user, dalnonixServiceData);

        // Warm-up and cool-down are null here, so the main phase is the only source of the session
        // totals.
        session.totalDistance = session.mainSession.getTotalDistance();
        session.totalTime = session.mainSession.getTotalTime();

        return session;
    }

}
