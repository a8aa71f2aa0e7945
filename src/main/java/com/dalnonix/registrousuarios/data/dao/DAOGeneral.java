package com.dalnonix.registrousuarios.data.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * All instances share one helper and one read and one write connection, and count opens so a
 * connection closes only when its last user releases it. The methods lock on the class.
 */
public class DAOGeneral {

    /**
     * Variables
     */
    private static SQLiteOpenHelper helperDAOCAMG;
    private static SQLiteDatabase accesoEscritura, accesoLectura;
    private static int contadorLecturaDAO=0;
    private static int contadorEscrituraDAO=0;

    public DAOGeneral(Context context, SQLiteOpenHelper helper) {
        // Only the first helper passed is kept; later ones are ignored.
        if (helperDAOCAMG ==null) helperDAOCAMG =helper;
    }

    /**
     * Metodos de lectura y escritura de la BBDD
     */
    public static synchronized SQLiteDatabase abrirAccesoLectura() {
        contadorLecturaDAO++;
        if (contadorLecturaDAO==1) accesoLectura= helperDAOCAMG.getReadableDatabase();
        // If the connection was closed elsewhere, reopen it and restart the count with this
        // caller.
        if(accesoLectura==null || !accesoLectura.isOpen()){
            contadorLecturaDAO=1;
            accesoLectura= helperDAOCAMG.getReadableDatabase();
        }
        return accesoLectura;
    }

    public static synchronized void cerrarAccesoLectura(){
        contadorLecturaDAO--;
        // Closes only once every open has been matched by a close. The helper hands out the same
        // database for reading and writing, so it stays open while a writer still holds it.
        if (contadorLecturaDAO==0 && accesoLectura!=null && (accesoLectura!=accesoEscritura || contadorEscrituraDAO==0)) try{
            accesoLectura.close();
        } catch (Exception e){
            e.printStackTrace();
            Log.e("DALNONIX_REGISTRO_LIB", e.getMessage());
        }
    }

    public static synchronized SQLiteDatabase abrirAccesoEscritura() {
        contadorEscrituraDAO++;
        if (contadorEscrituraDAO==1) accesoEscritura= helperDAOCAMG.getWritableDatabase();
        if(accesoEscritura==null || !accesoEscritura.isOpen()){
            contadorEscrituraDAO=1;
            accesoEscritura= helperDAOCAMG.getWritableDatabase();
        }
        return accesoEscritura;
    }

    public static synchronized void cerrarAccesoEscritura() {
        contadorEscrituraDAO--;
        if (contadorEscrituraDAO==0 && accesoEscritura!=null && (accesoEscritura!=accesoLectura || contadorLecturaDAO==0)) try{
            accesoEscritura.close();
        } catch (Exception e){
            e.printStackTrace();
            Log.e("DALNONIX_REGISTRO_LIB", e.getMessage());
        }
    }
}
