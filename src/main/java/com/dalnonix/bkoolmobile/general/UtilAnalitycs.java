package com.dalnonix.bkoolmobile.general;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.dalnonix.bkoolmobile.DALNONIXApplication;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Clase con métodos ayudantes
 * Métodos de ayuda para mandar datos a Google Analitycs
 */

public class UtilAnalitycs {

    /**
     * Holds the instance obtained with the first context; contexts passed later are ignored here.
     */
    private static FirebaseAnalytics mFirebaseAnalytics;

    private static FirebaseAnalytics getInstance(Context context){
        if(mFirebaseAnalytics == null) {
            // Obtain the FirebaseAnalytics instance.
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        }
        return mFirebaseAnalytics;
    }


    /**
     * Método que se encarga de generar un evento de visita en el Analitycs
     * @param context           Contexto de la aplicación
     * @param id                Id del evento
     * @param name              Nombre del evento
     * @param contentType       Tipo de evento
     */
    public static void trackSelectContent(Context context, String id, String name, String contentType){
        // Any failure, including the casts below, is only printed, so tracking never throws to the
        // caller.
        try {

            FirebaseAnalytics fba = getInstance(context);
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, id);
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType);
            fba.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

            // The Firebase event is always sent. The Analytics screen view is sent only when the
            // context is an AppCompatActivity, and its application must be a DALNONIXApplication.
            if(context instanceof AppCompatActivity){
                AppCompatActivity activity = (AppCompatActivity) context;
                Tracker analitycs = ((DALNONIXApplication) activity.getApplication()).getDefaultTracker();

                // Enviar informacion para Google Analitycs
                analitycs.setScreenName(name); // Set screen name.
                // Values set on the tracker persist, so this screen name and content type also
                // apply to later hits from the same tracker.
                analitycs.set(FirebaseAnalytics.Param.CONTENT_TYPE, contentType); // Set Content Type.
                analitycs.send(new HitBuilders.ScreenViewBuilder().build()); // Send a screen view.
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Método que se encarga de generar un evento de acción en el Analitycs
     * @param context           Contexto de la aplicación
     * @param id                Id del evento
     * @param name              Nombre del evento
     * @param category          Categoría de evento
     */
    public static void trackAction(Context context, String id, String name, String category){
        // Sends the event with a value of 0.
        trackAction(context, id, name, category, 0);
    }


    /**
     * Método que se encarga de generar un evento de acción en el Analitycs
     * @param context           Contexto de la aplicación
     * @param id                Id del evento
     * @param name              Nombre del evento
     * @param category          Categoría de evento
     * @param value             Valor del evento
     */
    public static void trackAction(Context context, String id, String name, String category, long value){
        try {

            FirebaseAnalytics fba = getInstance(context);
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, id);
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
            // The category goes into the content type parameter, and the event is VIEW_ITEM rather
            // than SELECT_CONTENT.
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, category);
            fba.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);

            if(context instanceof AppCompatActivity){
                AppCompatActivity activity = (AppCompatActivity) context;
                Tracker analitycs = ((DALNONIXApplication) activity.getApplication()).getDefaultTracker();

                // Send info to Analitycs
                analitycs.send(new HitBuilders.EventBuilder()
                        .setAction(name)
                        .setCategory(category)
                        .setLabel(id)
                        .setValue(value)
                        .build());
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }
}
