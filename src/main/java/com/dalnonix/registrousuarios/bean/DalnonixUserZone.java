package com.dalnonix.registrousuarios.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Zona de entrenamiento del usuario (de potencia o de pulso): su nombre y sus límites, más el
 * número de muestras de la sesión que caen en ella.
 */
public class DalnonixUserZone {

    private String name;
    private int lowerLimit;
    private int upperLimit;
    private int numSamples;

    /**
     * Construye la zona desde su JSON {name, lowerLimit, upperLimit}. Los límites pueden venir con
     * decimales (por ejemplo ftp*0.56) y se truncan a entero.
     */
    public DalnonixUserZone(JSONObject jsonZone) throws JSONException {
        this.name = jsonZone.getString("name");
        this.lowerLimit = jsonZone.getInt("lowerLimit");
        this.upperLimit = jsonZone.getInt("upperLimit");
    }

    /**
     * JSON de la zona con las mismas claves que lee el constructor.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject jsonZone = new JSONObject();
        jsonZone.put("name", name);
        jsonZone.put("lowerLimit", lowerLimit);
        jsonZone.put("upperLimit", upperLimit);
        return jsonZone;
    }

    public String getName() {
        return name;
    }

    public int getLowerLimit() {
        return lowerLimit;
    }

    public int getUpperLimit() {
        return upperLimit;
    }

    public int getNumSamples() {
        return numSamples;
    }

    public void setNumSamples(int numSamples) {
        this.numSamples = numSamples;
    }
}
