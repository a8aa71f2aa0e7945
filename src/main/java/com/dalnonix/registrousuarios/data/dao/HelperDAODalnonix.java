/*
 * Defines the SQLite schema for three tables (users, sessions and per-sample session data) and
 * creates them when the database is first made. SQLiteOpenHelper calls onCreate only when the
 * database file has no stored version yet. onUpgrade is empty, so a higher BBDD_VERSION changes
 * only the stored version number and leaves existing tables and columns as they were.
 */
package com.dalnonix.registrousuarios.data.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dalnonix.registrousuarios.bean.ConstantesRegistro;

/**
 * The numbered comments after each column give its zero-based position in dalnonix_usuarios; adding
 * or moving a column shifts the positions after it.
 */
public class HelperDAODalnonix extends SQLiteOpenHelper {

    /**
     * Constantes
     */
    private static final String CREAR_TABLA_USUARIOS=
            "CREATE TABLE IF NOT EXISTS dalnonix_usuarios (tokenAccess TEXT, " + //0
                    " tokenRefresh TEXT, " + //1
                    "tokenId TEXT, " + //2
                    "sessionState TEXT, " + //3
                    "tokenType TEXT, " + //4
                    "id TEXT, " + //5
                    "username TEXT, " + //6
                    "firstName TEXT, " + //7
                    "surname TEXT, " + //8
                    "nickname TEXT, " + //9
                    "language TEXT," + //10
                    "avatarUrl TEXT," + //11
                    "dateOfBirth TEXT, " + //12
                    "mobile TEXT, " + //13
                    "timeZone TEXT, " + //14
                    "region TEXT, " + //15
                    "postCode TEXT, " + //16
                    "city TEXT, " + //17
                    "country TEXT, " + //18
                    "gender TEXT," + //19
                    "height INTEGER, "+ //20
                    "weight INTEGER, " + //21
                    "level TEXT, " + //22
                    "maxHr REAL, " + //23
                    "meanHr REAL," + //24
                    "minHr REAL," + //25
                    "preferredSport TEXT, " + //26
                    "points INTEGER, " + //27
                    "risksAccepted INTEGER," + //28
                    "urlRequest TEXT," + //29
                    "userOrigin TEXT," + //30
                    "ftp REAL," + //31
                    "virtualFtp REAL, " + //32
                    "registerEnded INTEGER, " + //33
                    "logged INTEGER, " + //34
                    "hrZones TEXT," + //35
                    "powerZones TEXT," + //36
                    "roles TEXT" + //37
                    ")";
    /**
     * No primary key or unique constraint is declared, so SQLite accepts several rows with the
     * same idUser and idSession.
     */
    private static final String CREAR_TABLA_SESION=
            "CREATE TABLE IF NOT EXISTS dalnonix_sessions (idUser TEXT, " +
                    "idSession INTEGER, " +
                    "nameSession TEXT," +
                    "target INTEGER, " +
                    "time INTEGER," +
                    "distance INTEGER," +
                    "statusSession INTEGER," +
                    "dateSession INTEGER)";
    /**
     * idSession has the same name as the column in dalnonix_sessions, but no foreign key is declared,
     * so SQLite does not enforce the link.
     */
    private static final String CREAR_TABLA_SESION_DATA =
            "CREATE TABLE IF NOT EXISTS dalnonix_sessions_data (idSession INTEGER, " +
                    "date INTEGER, " +
                    "cadence REAL, " +
                    "calories REAL, " +
                    "elapsedTime INTEGER, " +
                    "elevation REAL, " +
                    "flatDistance REAL, " +
                    "heartRate REAL, " +
                    "power REAL, " +
                    "slope REAL," +
                    "speed REAL)";

    /**
     * Constructor
     * @param context
     */
    public HelperDAODalnonix(Context context) {
        // Passing null as the factory gives default cursors. The helper compares BBDD_VERSION with
        // the version stored in the file to choose between onCreate and onUpgrade.
        super(context, ConstantesRegistro.BBDD_MOVIL, null, ConstantesRegistro.BBDD_VERSION);
    }

    /**
     * Creamos las tablas de usuarios y de sesiones
     * @param db
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper runs onCreate inside a transaction and commits it when onCreate returns
        // normally, so an exception caught here still lets the version be recorded.
        try {
            // IF NOT EXISTS makes each statement a no-op when its table is already present, and
            // the three run in order, so a failure in one skips the ones after it.
            db.execSQL(CREAR_TABLA_USUARIOS);
            db.execSQL(CREAR_TABLA_SESION);
            db.execSQL(CREAR_TABLA_SESION_DATA);
            // Reached only when all three statements succeed, so its absence from the log points
            // to a failed CREATE.
            Log.v("DALNONIX_REGISTRO_LIB", "Instalada base de datos de REGISTRO DALNONIX...");
        }
        catch (Exception e){
            // The exception is printed and not rethrown, so the helper carries on as if creation
            // succeeded and later opens do not call onCreate again.
            e.printStackTrace();
        }
    }

    /**
     * Sin cambios de esquema entre versiones
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
