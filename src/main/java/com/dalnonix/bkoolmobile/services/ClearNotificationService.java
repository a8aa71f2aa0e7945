/*
 * Sticky background service whose one job is to remove the session notification when the user
 * removes the app's task. Binding returns a binder that carries the service instance; starting it
 * does no other work.
 */
package com.dalnonix.bkoolmobile.services;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.dalnonix.bkoolmobile.beans.Constants;

public class ClearNotificationService extends Service {

    private final IBinder mBinder = new ClearBinder(this);

    public class ClearBinder extends Binder {
        /**
         * Lets a bound client reach the service object directly.
         */
        public final Service service;

        public ClearBinder(Service service) {
            this.service = service;
        }
    }

    public ClearNotificationService() {

    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.v("DALNONIX_APP", "Se crea el servicio de limpieza de notificaciones");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if it is killed, so onTaskRemoved
        // can still run later.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.v("DALNONIX_APP", "Se para el servicio de limpieza de notificaciones");
        //Borrar la notificacion actual
        int notifyID = Constants.ID_NOTIFICACION_SESSION;
        // getSystemService can return null, hence the check before cancelling.
        NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nMgr != null) {
            nMgr.cancel(notifyID);
        }
    }


}
