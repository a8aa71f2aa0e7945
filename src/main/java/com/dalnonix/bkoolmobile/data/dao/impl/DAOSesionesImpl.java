/*
 * Stores one session target per user and the samples recorded for that user in SQLite, using the
 * read and write access that DAOGeneral opens and closes. Each public method opens its own access
 * and runs one statement. It then closes the cursor and then the access in finally, so no cursor
 * or access outlives the call. Saving a target picks UPDATE or INSERT after a separate existence
 * query. The sample statistics methods first put a validated column name into a template query at
 * the X_X_X marker, then bind idUser and any bounds as parameters.
 */
package com.dalnonix.bkoolmobile.data.dao.impl;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.dalnonix.bkoolmobile.beans.BMSample;
import com.dalnonix.bkoolmobile.beans.BMTarget;
import com.dalnonix.bkoolmobile.data.dao.DAOGeneral;
import com.dalnonix.bkoolmobile.data.dao.HelperDAODalnonix;
import com.dalnonix.bkoolmobile.data.dao.interfaces.DAOSesiones;

import java.util.ArrayList;

/**
 * Data access for the session target (dalnonix_sesion) and its samples (dalnonix_sesion_data), both
 * keyed by idUser. Write methods report success as the string "1" and failure as "0"; every method
 * logs and swallows exceptions instead of throwing.
 */
public class DAOSesionesImpl extends DAOGeneral  implements DAOSesiones {

	// Sentencias SQL Objetivo sesion
	private static final String CONSULTA_BORRAR_SESION = "DELETE FROM dalnonix_sesion WHERE idUser = ?";
	/**
	 * The placeholders run target, time, distance, idUser, so the update path must fill the value
	 * array with idUser in the last slot, not the first.
	 */
	private static final String CONSULTA_EDITAR_SESION = "UPDATE dalnonix_sesion SET  target = ?, time = ?, distance = ? WHERE  idUser = ?";
	private static final String CONSULTA_EXISTE_SESION = "SELECT idUser FROM dalnonix_sesion WHERE idUser = ?";
	private static final String CONSULTA_INSERTAR_SESION = "INSERT INTO dalnonix_sesion (idUser, target, time, distance) VALUES (?, ?, ?, ?)";
	private static final String CONSULTA_OBTENER_SESION = "SELECT idUser, target, time, distance  FROM dalnonix_sesion  WHERE idUser = ?";
	
	// Sentencias SQL Samples
	private static final String CONSULTA_BORRAR_SAMPLES_USUARIO = "DELETE FROM dalnonix_sesion_data  WHERE idUser = ?";
	private static final String CONSULTA_INSERTAR_SAMPLE = "INSERT INTO dalnonix_sesion_data (idUser, date, cadence, calories, elapsedTime, flatDistance, heartRate, power, slope, speed) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
	private static final String CONSULTA_SAMPLES_NUMERO = "SELECT COUNT(*)  FROM dalnonix_sesion_data  WHERE idUser = ?";
	/**
	 * X_X_X marks where a column name goes, because a column name cannot be bound as a ?
	 * parameter. Both bounds are strict, so a sample equal to either limit is not counted.
	 */
	private static final String CONSULTA_SAMPLES_NUMERO_LIMITES = "SELECT COUNT(*)  FROM dalnonix_sesion_data  WHERE idUser = ? AND X_X_X > ? AND X_X_X < ?";
	private static final String CONSULTA_SAMPLES_USUARIO = "SELECT idUser, date, cadence, calories, elapsedTime, flatDistance, heartRate, power, slope, speed  FROM dalnonix_sesion_data  WHERE idUser = ?";
	private static final String CONSULTA_SAMPLE_MAXIMO = "SELECT MAX(X_X_X)  FROM dalnonix_sesion_data  WHERE idUser = ?";
	/**
	 * CAST truncates the average toward zero. For example, heart rates of 100 and 101 average to
	 * 100.5, which is returned as 100.
	 */
	private static final String CONSULTA_SAMPLE_MEDIA = "SELECT CAST(AVG(X_X_X) AS INTEGER)  FROM dalnonix_sesion_data  WHERE idUser = ?";
	private static final String CONSULTA_SAMPLE_MINIMO = "SELECT MIN(X_X_X)  FROM dalnonix_sesion_data  WHERE idUser = ?";

	public DAOSesionesImpl(Context c) {
		// Builds the helper from the same Context and hands both to DAOGeneral, which supplies the
		// abrir and cerrar access methods used below.
		super(c, new HelperDAODalnonix(c));
	}

	/**
	 * Construye el objeto Target a partir de la linea del Cursor pasado por parametro
	 * @param cursor: contiene idUser en la primera columna y los campos del Target a partir de la segunda.
	 * @return el objeto Target con los datos de la linea del cursor
	 */
	private BMTarget construyeTarget(Cursor cursor) {
		// The column indexes follow the SELECT order of CONSULTA_OBTENER_SESION. Column 0 (idUser)
		// is skipped, and the target column becomes the type.
		BMTarget t = new BMTarget();
		t.setType(cursor.getInt(1));
		t.setTime(cursor.getInt(2));
		t.setDistance(cursor.getInt(3));
		return t;
	}

	/**
	 * Comprueba que el nombre de columna es un identificador simple antes de insertarlo en la SQL
	 */
	private static String validarCampo(String campo) {
		// Only letters, digits and underscore can pass, and the first character cannot be a digit.
		// So "heartRate" passes, while "speed) OR (1" throws before any SQL is built. The result
		// also contains no $ or backslash, which replaceAll would otherwise treat as special in
		// the replacement.
		if (!campo.matches("[A-Za-z_][A-Za-z0-9_]*"))
			throw new IllegalArgumentException("Campo no valido: " + campo);
		return campo;
	}

	@Override
	public String guardarObjetivoSesion(String idUser, BMTarget target) {

		String retorno = "0";
		SQLiteDatabase db = null;
		
		try {
			String[] valores = new String[4];
			// existeObjetivoSesion opens and closes its own read access. The write access is
			// opened only after it returns, so the two are never held at the same time.
			if (existeObjetivoSesion (idUser)) {
				// Actualizar el objetivo
				db = abrirAccesoEscritura();
				valores[0] = Integer.toString(target.getType());
				valores[1] = Integer.toString(target.getTime());				
				valores[2] = Integer.toString(target.getDistance());
				valores[3] = idUser; // ID para el WHERE al final
				db.execSQL(CONSULTA_EDITAR_SESION, valores);

			} else {
				// Insertar el objetivo
				db = abrirAccesoEscritura();
				valores[0] = idUser;
				valores[1] = Integer.toString(target.getType());
				valores[2] = Integer.toString(target.getTime());				
				valores[3] = Integer.toString(target.getDistance());
				db.execSQL(CONSULTA_INSERTAR_SESION, valores);
			}
			// This is reached only if execSQL did not throw. Any exception leaves the "0" set
			// above.
			retorno = "1";
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("DALNONIX_APP", e.getMessage());
		} finally {
			// db stays null when abrirAccesoEscritura itself failed, and then no close is
			// attempted.
			if  (db != null)
				cerrarAccesoEscritura();
		}
		return retorno;
	}

	@Override
	public String borrarObjetivoSesion(String idUser) {
		String retorno = "0";
		SQLiteDatabase db = null;
		try {
			db = abrirAccesoEscritura();
			db.execSQL(CONSULTA_BORRAR_SESION, new String[] {idUser});
			retorno = "1";
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("DALNONIX_APP", e.getMessage());
		} finally {
			if  (db != null)
				cerrarAccesoEscritura();
		}
		return retorno;
	}

	@Override
	public boolean existeObjetivoSesion(String idUser) {

		boolean retorno = true;
		Cursor cursor = null;
		SQLiteDatabase db = null;

		try {
			db = abrirAccesoLectura();
			cursor = db.rawQuery(CONSULTA_EXISTE_SESION, new String[] {idUser});			
			// moveToFirst is true only when at least one row matched, so the row's contents are
			// never read.
			retorno = cursor.moveToFirst();			
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("DALNONIX_APP", e.getMessage());
		} finally {
			// The cursor is closed before the access it came from is released.
			if (cursor != null)
				cursor.close();
			if  (db != null)
				cerrarAccesoLectura();
		}
		return retorno;
	}

	@Override
	public BMTarget obtenerObjetivoSesion(String idUser) {

		BMTarget retorno = null;
		Cursor c = null;
		SQLiteDatabase db = null;

		try {
			db = abrirAccesoLectura();
			// If no row matches, moveToFirst is false and the method returns null rather than an
			// empty target.
			c = db.rawQuery(CONSULTA_OBTENER_SESION, new String[] {idUser});
			//Nos movemos al primer nodo y recuperamos los campos
			if (c.moveToFirst())
				retorno = construyeTarget(c);

		} catch (Exception e) {
			e.printStackTrace();
			Log.e("DALNONIX_APP", e.getMessage());
		} finally {
			if (c != null)
				c.close();
			if  (db != null)
				cerrarAccesoLectura();
		}
		return retorno;
	}

	/**
	 * Construye el objeto Sample a partir de la linea del Cursor pasado por parametro
	 * @param cursor: contiene idUser en la primera columna y los campos del Sample a partir de la segunda.
	 * @return el objeto Sample con los datos de la linea del cursor
	 */
	private BMSample construyeSample(Cursor cursor) {

		BMSample s = new BMSample();

		// The indexes follow the column order of CONSULTA_SAMPLES_USUARIO, with column 0 (idUser)
		// skipped. obtenerSamplePrimero, obtenerSampleUltimo and obtenerSamplesSesion all depend
		// on that order.
		s.setDate(cursor.getLong(1));
		s.setCadence(cursor.getInt(2));
		s.setCalories(cursor.getDouble(3));
		s.setElapsedTime(cursor.getInt(4));
		s.setFlatDistance(cursor.getDouble(5));
		s.setHeartRate(cursor.getInt(6));
		s.setPower(cursor.getDouble(7));
		s.setSlope(cursor.getDouble(8));
		s.setSpeed(cursor.getDouble(9));

		return s;
	}

	@Override
	public String guardarSampleSesion(String idUser, BMSample sample) {

		String retorno = "0";
		SQLiteDatabase db = null;
		String[] datos;
		try {			
			// The ten entries must match the ten placeholders of CONSULTA_INSERTAR_SAMPLE in
			// order. Nothing checks for an existing row, so calling this twice with the same
			// sample stores it twice.
			datos = new String[10];
			// Insertar el objeto sample
			db = abrirAccesoEscritura();
			datos[0] = idUser;		
			datos[1] = Long.toString(sample.getDate());
			datos[2] = Double.toString(sample.getCadence());
			datos[3] = Double.toString(sample.getCalories());				
			datos[4] = Long.toString(sample.getElapsedTime());
			datos[5] = Double.toString(sample.getFlatDistance());
			datos[6] = Double.toString(sample.getHeartRate());
			datos[7] = Double.toString(sample.getPower());
			datos[8] = Double.toString(sample.getSlope());
			datos[9] = Double.toString(sample.getSpeed());

			db.execSQL(CONSULTA_INSERTAR_SAMPLE , datos);                  

			retorno = "1";
		} catch (Exception e) {				
			e.printStackTrace();
			Log.e("DALNONIX_APP", e.getMessage());
		} finally {				
			if  (db != null)
				cerrarAccesoEscritura();				
		}

		return retorno;
	}

	@Override
	public String borrarSamplesSesion(String idUser) {

		String retorno = "0";
		SQLiteDatabase db = null;
		try {
			db = abrirAccesoEscritura();
			// Removes every sample of the user but leaves the target row in dalnonix_sesion, which
			// borrarObjetivoSesion deletes separately.
			db.execSQL(CONSULTA_BORRAR_SAMPLES_USUARIO, new String[] {idUser});
			retorno = "1";
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("DALNONIX_APP", e.getMessage());
		} finally {
			if  (db != null)
				cerrarAccesoEscritura();
		}

		return retorno;
	}

	@Override
	public int obtenerNumeroSamples(String idUser) {
		int retorno = 0;
		Cursor cursor = null;
		SQLiteDatabase db = null;
		try {
			db = abrirAccesoLectura();
			cursor = db.rawQuery(CONSULTA_SAMPLES_NUMERO, new String[] {idUser});
			// COUNT(*) always returns one row, so an unknown idUser yields 0 from the query
			// itself. The initial 0 is kept only when the query fails.
			if (cursor.moveToFirst())
				retorno = cursor.getInt(0);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("DALNONIX_APP", e.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
			if  (db != null)
				cerrarAccesoLectura();
		}
		return retorno;
	}

	@Override
	public int obtenerNumeroSamples(String idUser, String campo,
			int limiteInferior, int limiteSuperior) {
		int retorno = 0;
		Cursor cursor = null;
		SQLiteDatabase db = null;
		try {
			String sql;
			String[] datos;

			db = abrirAccesoLectura();
			// The bounds are bound as text in the same order as the placeholders that follow
			// idUser. For example, campo "heartRate" with limits 100 and 150 counts rows with
			// heartRate from 101 to 149.
			datos = new String[] {idUser, Integer.toString(limiteInferior), Integer.toString(limiteSuperior)};
			// validarCampo runs before the query is sent. If it throws, the catch below logs the
			// error and the method returns 0.
			sql = CONSULTA_SAMPLES_NUMERO_LIMITES.replaceAll("X_X_X", validarCampo(campo));
			cursor = db.rawQuery(sql, datos);
			if (cursor.moveToFirst())
				retorno = cursor.getInt(0);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("DALNONIX_APP", e.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
			if  (db != null)
				cerrarAccesoLectura();
		}
		return retorno;
	}

	@Override
	public long obtenerSampleMinimoValor(String idUser, String campo) {

		long retorno = 0;
		Cursor cursor = null;
		SQLiteDatabase db = null;
		try {
			String sql;
			String[] datos;

			db = abrirAccesoLectura();
			datos = new String[] {idUser};
			sql = CONSULTA_SAMPLE_MINIMO.replaceAll("X_X_X", validarCampo(campo));
			cursor = db.rawQuery(sql, datos);
			// An aggregate without GROUP BY returns one row even when the user has no samples, so
			// moveToFirst succeeds. The value read then comes from a NULL column.
			if (cursor.moveToFirst())
				retorno = cursor.getLong(0);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("DALNONIX_APP", e.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
			if  (db != null)
				cerrarAccesoLectura();
		}
		return retorno;
	}

	@Override
	public long obtenerSampleMediaValor(String idUser, String campo) {
		
		long retorno = 0;
		Cursor cursor = null;
		SQLiteDatabase db = null;
		try {
			String sql;
			String[] datos;

			db = abrirAccesoLectura();
			datos = new String[] {idUser};
			sql = CONSULTA_SAMPLE_MEDIA.replaceAll("X_X_X", validarCampo(campo));
			cursor = db.rawQuery(sql, datos);
			// The same single-row rule as the minimum applies here.
			if (cursor.moveToFirst())
				retorno = cursor.getLong(0);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("DALNONIX_APP", e.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
			if  (db != null)
				cerrarAccesoLectura();
		}
		return retorno;
	}

	@Override
	public long obtenerSampleMaximoValor(String idUser, String campo) {

		long retorno = 0;
		Cursor cursor = null;
		SQLiteDatabase db = null;
		try {
			String sql;
			String[] datos;

			db = abrirAccesoLectura();
			datos = new String[] {idUser};
			sql = CONSULTA_SAMPLE_MAXIMO.replaceAll("X_X_X", validarCampo(campo));
			cursor = db.rawQuery(sql, datos);
			// The maximum and the minimum are each read as long, whatever type the chosen column
			// holds.
			if (cursor.moveToFirst())
				retorno = cursor.getLong(0);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("DALNONIX_APP", e.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
			if  (db != null)
				cerrarAccesoLectura();
		}
		return retorno;
	}

	@Override
	public BMSample obtenerSamplePrimero(String idUser) {

		BMSample retorno = null;
		Cursor cursor = null;
		SQLiteDatabase db = null;
		try {
			db = abrirAccesoLectura();
			// The appended clause starts with a space because the base query ends in "?". Ordering
			// is by elapsedTime, not date, so the first sample is the one with the smallest
			// elapsed time. Among equal values SQLite may return any of them.
			cursor = db.rawQuery(CONSULTA_SAMPLES_USUARIO + " ORDER BY elapsedTime ASC LIMIT 1 ", new String[] {idUser});
			if (cursor.moveToFirst())
				retorno = construyeSample(cursor);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("DALNONIX_APP", e.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
			if  (db != null)
				cerrarAccesoLectura();				
		}
		return retorno;
	}

	@Override
	public BMSample obtenerSampleUltimo(String idUser) {

		BMSample retorno = null;
		Cursor cursor = null;
		SQLiteDatabase db = null;
		try {
			db = abrirAccesoLectura();
			// This mirrors obtenerSamplePrimero with DESC, so it returns the sample with the
			// largest elapsedTime, or null when the user has none.
			cursor = db.rawQuery(CONSULTA_SAMPLES_USUARIO + " ORDER BY elapsedTime DESC LIMIT 1 ", new String[] {idUser});
			if (cursor.moveToFirst())
				retorno = construyeSample(cursor);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("DALNONIX_APP", e.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
			if  (db != null)
				cerrarAccesoLectura();
		}
		return retorno;
	}

	@Override
	public ArrayList<BMSample> obtenerSamplesSesion(String idUser) {

		// The list is created before the try, so the caller receives an empty list, never null,
		// both when no rows match and when the query fails.
		ArrayList<BMSample> retorno = new ArrayList<BMSample>();
		Cursor cursor = null;
		SQLiteDatabase db = null;
		try {
			db = abrirAccesoLectura();
			// There is no ORDER BY, so the samples come back in whatever order SQLite scans them.
			// Callers that need time order must sort the list themselves.
			cursor = db.rawQuery(CONSULTA_SAMPLES_USUARIO, new String[] {idUser});
			if (cursor.moveToFirst()) {
				do {
					BMSample sample = construyeSample(cursor);
					retorno.add(sample);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("DALNONIX_APP", e.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
			if  (db != null)
				cerrarAccesoLectura();
		}
		return retorno;
	}
}
