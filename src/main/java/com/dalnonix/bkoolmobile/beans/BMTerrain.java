package com.dalnonix.bkoolmobile.beans;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Tramo de terreno recorrido en una sesión (lista "terrain" de la sesión subida).
 * Nada rellena sus datos todavía, así que se serializa como un objeto vacío.
 */
public class BMTerrain implements Serializable {

  public BMTerrain() {
  }

  @Override
  public String toString() {
    return "BMTerrain{}";
  }

  public JSONObject toJson() {
    return new JSONObject();
  }
}
