/*
 * Tests the session data layer on the Robolectric application. It covers the per-user session
 * target store, a reader and a writer using the database at the same time, and power zones built
 * for a user with no stored samples. The store is reached through the ManagerDalnonixData
 * instance, and every write is read back by user id.
 */
package com.dalnonix.bkoolmobile.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.dalnonix.bkoolmobile.beans.BMTarget;
import com.dalnonix.bkoolmobile.beans.BMTimeZone;
import com.dalnonix.bkoolmobile.data.dao.impl.DAOSesionesImpl;
import com.dalnonix.bkoolmobile.data.servicios.DALNONIXServiceData;
import com.dalnonix.bkoolmobile.data.servicios.ManagerDalnonixData;
import com.dalnonix.registrousuarios.bean.DalnonixUser;
import com.dalnonix.registrousuarios.bean.DalnonixUserZone;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/**
 * Los datos de la sesión: el objetivo se guarda por usuario y se actualiza en su sitio, el acceso
 * a la base es compartido y las zonas de potencia salen de las muestras.
 */
@RunWith(RobolectricTestRunner.class)
public class ObjetivoSesionTest {

    @Test
    public void objetivoGuardadoPorUsuarioYActualizado() {
        DALNONIXServiceData datos = ManagerDalnonixData.getInstance(RuntimeEnvironment.getApplication());
        // A user with nothing stored gets null, not an empty target.
        assertNull(datos.obtenerObjetivoSesion("u1"));

        BMTarget erg = new BMTarget();
        // A new BMTarget reads back as ERG with no type set. The 1 h 30 min value is overwritten
        // before anything is read.
        erg.setTime(1, 30);
        datos.guardarObjetivoSesion("u1", erg);
        BMTarget pendiente = new BMTarget();
        pendiente.setType(BMTarget.TYPE_SLOPE);
        // 12 km, 5 hm and 0 dam read back as 12500.
        pendiente.setDistance(12, 5, 0);
        datos.guardarObjetivoSesion("u2", pendiente);

        // Segunda vez: se actualiza la fila del usuario, no se añade otra
        erg.setTime(0, 45);
        datos.guardarObjetivoSesion("u1", erg);

        BMTarget leido = datos.obtenerObjetivoSesion("u1");
        assertEquals(BMTarget.TYPE_ERG, leido.getType());
        // Only the second time, 45 minutes, remains for u1, while u2 keeps its own target.
        assertEquals(45, leido.getTime());
        assertEquals(12500, datos.obtenerObjetivoSesion("u2").getDistance());
        assertEquals(BMTarget.TYPE_SLOPE, datos.obtenerObjetivoSesion("u2").getType());
    }

    @Test
    public void leerMientrasOtroEscribeNoLeCierraLaBase() {
        DALNONIXServiceData datos = ManagerDalnonixData.getInstance(RuntimeEnvironment.getApplication());
        DAOSesionesImpl escritor = new DAOSesionesImpl(RuntimeEnvironment.getApplication());
        // The writer keeps its own connection open while the shared data service reads; the read
        // must not close that connection.
        SQLiteDatabase db = escritor.abrirAccesoEscritura();
        datos.obtenerObjetivoSesion("u1");
        assertTrue(db.isOpen());
        // The writer closes its own access once the check is done.
        escritor.cerrarAccesoEscritura();
    }

    @Test
    public void zonasDeUnaSesionSinMuestrasEnCero() throws Exception {
        DalnonixUser user = new DalnonixUser();
        user.setId("u3");
        ArrayList<DalnonixUserZone> zonas = new ArrayList<>();
        // A single zone from 0 to 150; with no samples stored for u3, its percent must be 0 both
        // in the object and in its JSON form.
        zonas.add(new DalnonixUserZone(new JSONObject("{\"name\":\"Z1\",\"lowerLimit\":0,\"upperLimit\":150}")));
        user.setPowerZones(zonas);

        BMTimeZone zona = BMTimeZone.generateTimeZones(user, ManagerDalnonixData.getInstance(RuntimeEnvironment.getApplication())).get(0);
        assertEquals(0, zona.getPercent(), 0);
        assertEquals(0, zona.toJson().getDouble("percent"), 0);
    }
}
