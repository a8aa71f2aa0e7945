package com.dalnonix.bkoolmobile.data.servicios;

import android.content.Context;

/**
 * Gestor del proxy de acceso a datos
 *
 */
public class ManagerDalnonixData {

	/**
	 * Instancia del servicio de datos
	 */
	private static DALNONIXServiceData dalnonixServiceData = null;
	
	/**
	 * Devuelve la instancia del servicio de datos
	 * @param context Contexto de la app
	 * @return Servicio de datos
	 */
	public static DALNONIXServiceData getInstance(Context context){
		
		// Created lazily without synchronization; the first caller's context is kept and later
		// ones are ignored.
		if(dalnonixServiceData == null){
			dalnonixServiceData = new DALNONIXServiceData(context);
		}
		
		return dalnonixServiceData;
		
	}
	
}
