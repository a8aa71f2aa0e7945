/*
 * Builds the app's SQLite schema and migrates it by version. SQLiteOpenHelper calls onCreate when
 * the database has no tables yet, and onUpgrade when the stored version is below the one passed to
 * the constructor. onCreate creates three tables: users, session targets and session samples.
 * onUpgrade applies column changes chosen by the old version number.
 */
package com.dalnonix.bkoolmobile.data.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dalnonix.bkoolmobile.beans.Constants;

/**
 * Creates and migrates the local database "dalnonix_database".
 */
public class HelperDAODalnonix extends SQLiteOpenHelper {

	/**
	 * The user table already has avatarUrl, so fresh installs get that column here and never need
	 * the onUpgrade step. There is no primary key or unique constraint, so the schema itself does
	 * not block duplicate rows.
	 */
	private static final String CREAR_TABLA_USUARIOS = "CREATE TABLE IF NOT EXISTS dalnonix_usuarios (tokenAccess TEXT,  " +
			"tokenRefresh TEXT, tokenId TEXT, sessionState TEXT, tokenType TEXT, " +
			"id TEXT, username TEXT, firstName TEXT, surname TEXT, " +
			"nickname TEXT, language TEXT,avatarUrl TEXT,dateOfBirth TEXT, mobile TEXT, timeZone TEXT, " +
			"region TEXT, postCode TEXT, city TEXT, country TEXT, " +
			"gender TEXT," +
			"height INTEGER, weight INTEGER, " +
			"level TEXT, maxHr REAL, meanHr REAL," +
			"minHr REAL," +
			"preferredSport TEXT, points INTEGER, risksAccepted INTEGER," +
			"url TEXT,userOrigin TEXT,ftp REAL," +
			"virtualFtp REAL, logged INTEGER, " +
			"registerEnded INTEGER, " +
			"indicatorTopId INTEGER, indicatorLeftId INTEGER, " +
			"indicatorBottomId INTEGER, indicatorRightId INTEGER, " +
			"cscAddress TEXT, hrsAddress TEXT, " +
			"trainerAddress TEXT," +
			"hrZones TEXT,powerZones TEXT,roles TEXT)";
	
	private static final String CREAR_TABLA_SESION = "CREATE TABLE IF NOT EXISTS dalnonix_sesion (idUser TEXT, target INTEGER, time INTEGER,distance INTEGER)";
	private static final String CREAR_TABLA_SESION_DATA = "CREATE TABLE IF NOT EXISTS dalnonix_sesion_data (idUser TEXT, date INTEGER, cadence REAL, calories REAL, elapsedTime INTEGER, flatDistance REAL, " +
			"heartRate REAL, power REAL, slope REAL," +
			"speed REAL)";
	
	public HelperDAODalnonix(Context context){
		// Raising BBDD_VERSION runs onUpgrade on existing installs, while new installs go through
		// onCreate with the full schema.
		super(context, Constants.BBDD_MOVIL, null, Constants.BBDD_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// The three statements run in order inside one try, so if one fails the ones after it are
		// skipped and the error is only printed.
		try {
			db.execSQL(CREAR_TABLA_USUARIOS);
			db.execSQL(CREAR_TABLA_SESION);
			db.execSQL(CREAR_TABLA_SESION_DATA);
			Log.v("DALNONIX_APP", "Instalada base de datos DALNONIX...");
		} catch (Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int version_vieja, int version_nueva) {
		if (version_nueva>version_vieja){
			// Only old version 1 has a step: going from 1 to 2 runs the ALTER that adds avatarUrl,
			// while from 2 upward the default branch does nothing.
			switch (version_vieja) {
			case 1:
				db.execSQL("ALTER TABLE dalnonix_usuarios ADD COLUMN avatarUrl TEXT");
				break;

			default:
				break;
			}
		}
	}

}
