package com.dalnonix.bkoolmobile;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.dalnonix.bkoolmobile.activities.DALNONIXHomeActivity;
import com.dalnonix.bkoolmobile.beans.BMTarget;
import com.dalnonix.bkoolmobile.data.servicios.ManagerDalnonixData;
import com.dalnonix.bkoolmobile.fragments.ConfiguracionEntrenamientoFragment;
import com.dalnonix.bkoolmobile.fragments.EntrenamientoFragment;
import com.dalnonix.bkoolmobile.general.UtilDalnonix;
import com.dalnonix.registrousuarios.RegistroTestBase;
import com.dalnonix.registrousuarios.bean.DalnonixUser;
import com.dalnonix.sensors.ManagerDalnonixSensors;
import com.dalnonix.sensors.beans.DalnonixDevice;
import com.dalnonix.stubs.ble.BlePeripheralStandIn;
import com.dalnonix.stubs.ble.HeartRateMonitorStandIn;
import com.dalnonix.stubs.ble.TrainerStandIn;

import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Base de las pruebas de la búsqueda de dispositivos y del entrenamiento: Bluetooth, localización
 * y permisos encendidos, el usuario logado en la App y los dispositivos simulados de stubs/host.
 */
public abstract class AppEntrenamientoTestBase extends RegistroTestBase {

    protected final TrainerStandIn rodillo = new TrainerStandIn("D0:00:00:00:00:03");
    protected final HeartRateMonitorStandIn pulsometro = new HeartRateMonitorStandIn("D0:00:00:00:00:02");
    protected DALNONIXHomeActivity activity;
    protected DalnonixUser user;

    @Before
    public void encenderBleYLocalizacion() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        localizacion(true);
        shadowOf((android.app.Application) app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Enciende o apaga la localización del sistema */
    protected void localizacion(boolean encendida) {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(encendida);
    }

    /** Logado con ese objetivo (o ninguno), la App arranca en la pantalla de sesión */
    protected void entrar(BMTarget objetivo, BlePeripheralStandIn... guardados) throws Exception {
        user = usuarioLogado(perfilCompleto());
        if (objetivo != null) {
            ManagerDalnonixData.getInstance(app).guardarObjetivoSesion(user.getId(), objetivo);
        }
        for (BlePeripheralStandIn d : guardados) {
            guardar(d);
        }
        activity = lanzarApp();
        esperarPantalla(activity, ConfiguracionEntrenamientoFragment.class);
    }

    /** Guarda el dispositivo como del usuario, como al emparejarlo */
    protected void guardar(BlePeripheralStandIn d) {
        if (d instanceof TrainerStandIn) {
            UtilDalnonix.setTrainerAddress(app, d.getAddress());
        } else {
            UtilDalnonix.setHrsAddress(app, d.getAddress());
        }
    }

    /**
     * Entra en el entrenamiento con el botón de la pantalla de sesión, una vez conectados por sí
     * solos los dispositivos guardados (encendidos).
     */
    protected EntrenamientoFragment entrenar(BMTarget objetivo, BlePeripheralStandIn... guardados) throws Exception {
        for (BlePeripheralStandIn d : guardados) {
            d.powerOn();
        }
        entrar(objetivo, guardados);
        hasta(() -> {
            for (BlePeripheralStandIn d : guardados) {
                if (dispositivo(d.getAddress()) == null) {
                    return false;
                }
            }
            return true;
        });
        pulsar(activity, R.id.flEnter);
        esperarPantalla(activity, EntrenamientoFragment.class);
        return (EntrenamientoFragment) pantalla(activity);
    }

    protected static BMTarget objetivo(int tipo, int minutos, int metros) {
        BMTarget t = new BMTarget(minutos, metros);
        t.setType(tipo);
        return t;
    }

    /** Abre la búsqueda de dispositivos desde el menú lateral */
    protected void abrirBusqueda() {
        ((NavigationView) activity.findViewById(R.id.navegacion_menu)).getMenu().performIdentifierAction(R.id.navegacion_connect, 0);
        esperarPantalla(activity, com.dalnonix.bkoolmobile.fragments.BusquedaDispositivosFragment.class);
    }

    /**
     * Deja correr el tiempo hasta que se cumpla la condición: el real (el Timer del entrenamiento)
     * y el del looper principal (los dispositivos, un tick por segundo), a la par: el looper avanza
     * lo que avanzó el reloj real, así una máquina lenta no deja atrás a los dispositivos.
     */
    protected static void hasta(BooleanSupplier condicion) {
        long inicio = System.currentTimeMillis();
        long avanzado = 0;
        while (!condicion.getAsBoolean()) {
            long real = System.currentTimeMillis() - inicio;
            if (real > 60000) {
                fail("condition not met in 60 s");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(real - avanzado, 100)));
            avanzado = Math.max(real, avanzado + 100);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static DalnonixDevice dispositivo(String address) {
        for (DalnonixDevice d : ManagerDalnonixSensors.getInstance().getDevicesConnected()) {
            if (d.getId().equals(address)) {
                return d;
            }
        }
        return null;
    }

    /** Valor que muestra la ficha de KPI */
    protected String kpi(int id) {
        return ((TextView) activity.findViewById(id).findViewById(R.id.tvValue)).getText().toString();
    }

    protected String texto(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** La última alerta (AlertDialog de appcompat) que sigue abierta, o null */
    protected static AlertDialog alerta() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
    }

    /** Pulsa un botón de la alerta abierta (su acción llega por el looper) */
    protected static void pulsarAlerta(int boton) {
        alerta().getButton(boton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Mensaje de la última alerta abierta, o null */
    protected static String mensajeAlerta() {
        AlertDialog d = alerta();
        TextView t = d == null ? null : (TextView) d.findViewById(android.R.id.message);
        return t == null ? null : t.getText().toString();
    }

    protected static Fragment dialogo(DALNONIXHomeActivity activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }
}
