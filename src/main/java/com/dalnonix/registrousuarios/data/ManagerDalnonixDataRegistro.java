package com.dalnonix.registrousuarios.data;

import android.content.Context;

import com.dalnonix.registrousuarios.data.servicios.DALNONIXServiceUserData;

public class ManagerDalnonixDataRegistro {

    /**
     * Variables
     */
    private static DALNONIXServiceUserData serviceUserData;

    /**
     * @param context
     * @return devuelve el servicio de datos del registro de usuarios
     */
    public static DALNONIXServiceUserData getInstance(Context context) {
        // Created once from the first context passed; later calls return that instance and ignore
        // their context.
        if (serviceUserData == null) serviceUserData = new DALNONIXServiceUserData(context);
        return serviceUserData;
    }
}
