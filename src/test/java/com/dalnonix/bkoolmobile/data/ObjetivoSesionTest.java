package com.dalnonix.bkoolmobile.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dalnonix.bkoolmobile.beans.BMTarget;
import com.dalnonix.bkoolmobile.data.servicios.DALNONIXServiceData;
import com.dalnonix.bkoolmobile.data.servicios.ManagerDalnonixData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * El objetivo de la sesión se guarda por usuario y se actualiza en su sitio.
 */
@RunWith(RobolectricTestRunner.class)
public class ObjetivoSesionTest {

    @Test
    public void objetivoGuardadoPorUsuarioYActualizado() {
        DALNONIXServiceData datos = ManagerDalnonixData.getInstance(RuntimeEnvironment.getApplication());
        assertNull(datos.obtenerObjetivoSesion("u1"));

        BMTarget erg = new BMTarget();
        erg.setTime(1, 30);
        datos.guardarObjetivoSesion("u1", erg);
        BMTarget pendiente = new BMTarget();
        pendiente.setType(BMTarget.TYPE_SLOPE);
        pendiente.setDistance(12, 5, 0);
        datos.guardarObjetivoSesion("u2", pendiente);

        // Segunda vez: se actualiza la fila del usuario, no se añade otra
        erg.setTime(0, 45);
        datos.guardarObjetivoSesion("u1", erg);

        BMTarget leido = datos.obtenerObjetivoSesion("u1");
        assertEquals(BMTarget.TYPE_ERG, leido.getType());
        assertEquals(45, leido.getTime());
        assertEquals(12500, datos.obtenerObjetivoSesion("u2").getDistance());
        assertEquals(BMTarget.TYPE_SLOPE, datos.obtenerObjetivoSesion("u2").getType());
    }
}
