/*
 * Sustituto de com.google.android.gms.analytics.GoogleAnalytics (Google Analytics, servicio que no
 * se puede alcanzar desde aquí). Crea Trackers que solo registran en el log lo que reciben.
 */
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Punto de entrada de la analítica: una instancia por aplicación.
 */
public class GoogleAnalytics {

    static final String TAG = "GoogleAnalytics";

    private static GoogleAnalytics sInstance;

    private final Context mContext;

    private GoogleAnalytics(Context context) {
        mContext = context;
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return sInstance;
    }

    /** Nuevo tracker para ese identificador de seguimiento. */
    public Tracker newTracker(String trackingId) {
        Log.i(TAG, "newTracker " + trackingId + " (" + mContext.getPackageName() + ")");
        return new Tracker(trackingId);
    }
}
