package com.dalnonix.registrousuarios.data.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * All instances share one helper and one read and one write connection, and count opens so a
 * connection closes only when its last user releases it.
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
    public synchronized SQLiteDatabase abrirAccesoLectura() {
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

    public synchronized void cerrarAccesoLectura(){
        contadorLecturaDAO--;
        // Closes only once every open has been matched by a close.
        if (contadorLecturaDAO==0 && accesoLectura!=null) try{
            accesoLectura.close();
        } catch (Exception e){
            e.printStackTrace();
            Log.e("DALNONIX_REGISTRO_LIB", e.getMessage());
        }
    }

    public synchronized SQLiteDatabase abrirAccesoEscritura() {
        contadorEscrituraDAO++;
        if (contadorEscrituraDAO==1) accesoEscritura= helperDAOCAMG.getWritableDatabase();
        if(accesoEscritura==null || !accesoEscritura.isOpen()){
            contadorEscrituraDAO=1;
            accesoEscritura= helperDAOCAMG.getWritableDatabase();
        }
        return accesoEscritura;
    }

    public synchronized void cerrarAccesoEscritura() {
        contadorEscrituraDAO--;
        if (contadorEscrituraDAO==0 && accesoEscritura!=null) try{
            accesoEscritura.close();
        } catch (Exception e){
            e.printStackTrace();
            Log.e("DALNONIX_REGISTRO_LIB", e.getMessage());
        }
    }
}
