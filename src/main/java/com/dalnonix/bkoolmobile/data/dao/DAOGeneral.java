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
	 * the same two counters.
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
	public synchronized SQLiteDatabase abrirAccesoLectura(){
		this.contadorLecturaDAO++;
		// Only the first opener fetches the database and the rest share it. For example, three
		// opens leave the count at 3 after a single getReadableDatabase call.
		if (this.contadorLecturaDAO==1){
			this.accesoLectura = this.helperDAOCAMG.getReadableDatabase();
		}
		// If the shared access was closed elsewhere, the count restarts at 1 and a fresh database
		// is fetched.
		if (this.accesoLectura==null || !this.accesoLectura.isOpen()){
			this.contadorLecturaDAO=1;
			this.accesoLectura = this.helperDAOCAMG.getReadableDatabase();
		}
		return this.accesoLectura;
	}
	
	/**
	 * Cierra un Acceso de Lectura para los DAOs. Solo cerrara el acceso si ya estan todos cerrados.
	 */
	public synchronized void cerrarAccesoLectura(){
		this.contadorLecturaDAO--;
		// Each call must pair with one open. The access closes only when the last user releases
		// it; with a count of 3, that happens on the third close.
		if (this.contadorLecturaDAO==0 && this.accesoLectura!=null){
			try {
				this.accesoLectura.close();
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
	public synchronized SQLiteDatabase abrirAccesoEscritura(){
		this.contadorEscrituraDAO++;
		// Counting works as for the read access, with its own counter and connection.
		if (this.contadorEscrituraDAO==1){
			this.accesoEscritura = this.helperDAOCAMG.getWritableDatabase();
		}
		if (this.accesoEscritura==null || !this.accesoEscritura.isOpen()){
			this.contadorEscrituraDAO=1;
			this.accesoEscritura = this.helperDAOCAMG.getReadableDatabase();
		}
		return this.accesoEscritura;
	}
	
	/**
	 * Cierra un Acceso de Escritura para los DAOs. Solo cerrara el acceso si ya estan todos cerrados.
	 */
	public synchronized void cerrarAccesoEscritura(){
		this.contadorEscrituraDAO--;
		if (this.contadorEscrituraDAO==0 && this.accesoEscritura!=null){
			try {
				this.accesoEscritura.close();
			} catch (Exception e){
				e.printStackTrace();
				Log.e("DALNONIX_APP", e.getMessage());
			}
		}
	}
	
}
