package com.dalnonix.bkoolmobile.data.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Clase de Acceso General a los DAOs.
 */
public class DAOGeneral {

	/**
	 * Los campos son estáticos, so every DAOGeneral instance shares the same two connections and
	 * the same two counters, and the methods that use them lock on the class.
	 */
	private static SQLiteDatabase accesoLectura = null;
	private static SQLiteDatabase accesoEscritura = null;
	private static int contadorLecturaDAO = 0;
	private static int contadorEscrituraDAO = 0;
	private static SQLiteOpenHelper helperDAOCAMG = null;
	
	/* ******************************************************************************************* */
	/* Constructor */
	/* ******************************************************************************************* */
	/**
	 * Constructor.
	 * @param context Contexto.
	 * @param helper Helper de acceso a la base de datos.
	 */
	public DAOGeneral(Context context, SQLiteOpenHelper helper){
		// Only the first helper ever passed is kept; later instances reuse it whatever helper they
		// receive.
		if (helperDAOCAMG==null){
			helperDAOCAMG = helper;
		}
	}
	
	/* ******************************************************************************************* */
	/* Métodos */
	/* ******************************************************************************************* */
	/**
	 * Abre un Acceso de Lectura para los DAOs.
	 * @return Acceso abierto.
	 */
	public static synchronized SQLiteDatabase abrirAccesoLectura(){
		contadorLecturaDAO++;
		// Only the first opener fetches the database and the rest share it. For example, three
		// opens leave the count at 3 after a single getReadableDatabase call.
		if (contadorLecturaDAO==1){
			accesoLectura = helperDAOCAMG.getReadableDatabase();
		}
		// If the shared access was closed elsewhere, the count restarts at 1 and a fresh database
		// is fetched.
		if (accesoLectura==null || !accesoLectura.isOpen()){
			contadorLecturaDAO=1;
			accesoLectura = helperDAOCAMG.getReadableDatabase();
		}
		return accesoLectura;
	}
	
	/**
	 * Cierra un Acceso de Lectura para los DAOs. Solo cerrara el acceso si ya estan todos cerrados.
	 */
	public static synchronized void cerrarAccesoLectura(){
		contadorLecturaDAO--;
		// Each call must pair with one open. The access closes only when the last user releases
		// it; with a count of 3, that happens on the third close. The helper hands out the same
		// database for reading and writing, so it stays open while a writer still holds it.
		if (contadorLecturaDAO==0 && accesoLectura!=null && (accesoLectura!=accesoEscritura || contadorEscrituraDAO==0)){
			try {
				accesoLectura.close();
			} catch (Exception e){
				e.printStackTrace();
				Log.e("DALNONIX_APP", e.getMessage());
			}
		}
	}
	
	/**
	 * Abre un Acceso de Escritura para los DAOs.
	 * @return Acceso abierto.
	 */
	public static synchronized SQLiteDatabase abrirAccesoEscritura(){
		contadorEscrituraDAO++;
		// Counting works as for the read access, with its own counter and connection.
		if (contadorEscrituraDAO==1){
			accesoEscritura = helperDAOCAMG.getWritableDatabase();
		}
		if (accesoEscritura==null || !accesoEscritura.isOpen()){
			contadorEscrituraDAO=1;
			accesoEscritura = helperDAOCAMG.getWritableDatabase();
		}
		return accesoEscritura;
	}
	
	/**
	 * Cierra un Acceso de Escritura para los DAOs. Solo cerrara el acceso si ya estan todos cerrados.
	 */
	public static synchronized void cerrarAccesoEscritura(){
		contadorEscrituraDAO--;
		if (contadorEscrituraDAO==0 && accesoEscritura!=null && (accesoEscritura!=accesoLectura || contadorLecturaDAO==0)){
			try {
				accesoEscritura.close();
			} catch (Exception e){
				e.printStackTrace();
				Log.e("DALNONIX_APP", e.getMessage());
			}
		}
	}
	
}
