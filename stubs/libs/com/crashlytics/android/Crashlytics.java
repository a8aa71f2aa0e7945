/*
 * Sustituto de com.crashlytics.android.Crashlytics (servicio de informes de fallos que no se puede
 * alcanzar desde aquí). Registra en el log la excepción; no envía nada.
 */
package com.crashlytics.android;

import android.util.Log;

/**
 * Informe de excepciones no fatales.
 */
public class Crashlytics {

    private static final String TAG = "Crashlytics";

    public static void logException(Throwable throwable) {
        Log.w(TAG, "logException", throwable);
    }
}
