package com.dalnonix.bkoolmobile.beans;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Medida de una magnitud de la sesión (cadencia, calorías, pulso, potencia, velocidad) en los datos
 * de sesión subidos. Nada rellena sus datos todavía, así que se serializa como un objeto vacío.
 */
public class BMMeasure implements Serializable {

  public BMMeasure() {
  }

  @Override
  public String toString() {
    return "BMMeasure{}";
  }

  public JSONObject toJson() {
    return new JSONObject();
  }
}
