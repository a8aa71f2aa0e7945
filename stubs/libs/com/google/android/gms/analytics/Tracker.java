/*
 * Sustituto de com.google.android.gms.analytics.Tracker (Google Analytics, servicio que no se puede
 * alcanzar desde aquí). Guarda los valores fijados y registra en el log cada envío; no envía nada.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Tracker de analítica. Los valores fijados con set/setScreenName se mantienen y van en cada
 * envío posterior, junto a los del hit (que mandan si coincide la clave).
 */
public class Tracker {

    static final String KEY_SCREEN_NAME = "screenName";

    private final String mTrackingId;
    private final Map<String, String> mParams = new HashMap<>();

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        Log.i(GoogleAnalytics.TAG, mTrackingId + " advertisingIdCollection=" + enabled);
    }

    public void enableExceptionReporting(boolean enabled) {
        Log.i(GoogleAnalytics.TAG, mTrackingId + " exceptionReporting=" + enabled);
    }

    public void enableAutoActivityTracking(boolean enabled) {
        Log.i(GoogleAnalytics.TAG, mTrackingId + " autoActivityTracking=" + enabled);
    }

    public void setScreenName(String screenName) {
        set(KEY_SCREEN_NAME, screenName);
    }

    public void set(String key, String value) {
        mParams.put(key, value);
    }

    /** Registra en el log el hit con los valores fijados en el tracker. */
    public void send(Map<String, String> params) {
        Map<String, String> hit = new TreeMap<>(mParams);
        if (params != null) {
            hit.putAll(params);
        }
        Log.i(GoogleAnalytics.TAG, mTrackingId + " send " + hit);
    }
}
