/*
 * Robolectric tests for the preferences reached from the side menu and the connectivity screen
 * they open. preferencias logs in, taps the menu item and builds the preferences activity from the
 * intent the home activity started, so the screen runs with the intent the app produced. The
 * connectivity screen is built the same way from a tap in the preferences. The tests check
 * outgoing intents for mail and web links, the version label, the tap counter that turns on beta
 * features, and the Bluetooth and ANT+ switches that appear only with beta on.
 */
package com.dalnonix.bkoolmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnonix.bkoolmobile.activities.preferencias.DALNONIXPreferenciasActivity;
import com.dalnonix.bkoolmobile.activities.preferencias.DALNONIXPreferenciasConectividadActivity;
import com.dalnonix.bkoolmobile.general.UtilDalnonix;
import com.dalnonix.sensors.ManagerDalnonixSensors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Las preferencias, abiertas desde el menú lateral, y su pantalla de conectividad.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferenciasTest extends AppEntrenamientoTestBase {

    /**
     * Robolectric does not launch started activities by itself, so the intent is taken from the
     * home activity and passed to buildActivity. setup then runs create, start and resume.
     */
    private Activity preferencias() throws Exception {
        entrar(null);
        ((NavigationView) activity.findViewById(R.id.navegacion_menu)).getMenu().performIdentifierAction(R.id.navegacion_preferencias, 0);
        return Robolectric.buildActivity(DALNONIXPreferenciasActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
    }

    /**
     * Clicks the view, idles the main looper so posted handlers run, and returns the next started
     * intent, or null when the click starts nothing.
     */
    private static Intent pulsar(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(a).getNextStartedActivity();
    }

    private static int icono(Activity a, int id) {
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void preferenciasCorreoCondicionesPrivacidadVersionYBeta() throws Exception {
        Activity prefs = preferencias();
        // The contact row starts a chooser. The real send intent is its EXTRA_INTENT, and its
        // first address must be the contact mail string.
        Intent correo = pulsar(prefs, R.id.layoutComments).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, correo.getAction());
        assertEquals(app.getString(R.string.dalnonixEmailContact), correo.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(app.getString(R.string.dalnonixConditionsUrl), pulsar(prefs, R.id.layoutConditions).getDataString());
        assertEquals(app.getString(R.string.dalnonixPrivacityUrl), pulsar(prefs, R.id.layoutPolicy).getDataString());
        assertEquals(DALNONIXPreferenciasConectividadActivity.class.getName(),
                pulsar(prefs, R.id.layoutInfoConectivity).getComponent().getClassName());
        String version = ((TextView) prefs.findViewById(R.id.versionApp)).getText().toString();
        assertTrue(version, version.contains("1.11.0") && version.contains("74"));

        // After eight taps on the version row the toast says two more are needed; the ninth and
        // tenth taps turn beta features on.
        for (int i = 1; i <= 8; i++) {
            pulsar(prefs, R.id.layoutVersion);
        }
        assertEquals("2 more for enable beta features", ShadowToast.getTextOfLatestToast());
        pulsar(prefs, R.id.layoutVersion);
        pulsar(prefs, R.id.layoutVersion);
        assertTrue(UtilDalnonix.isBetaFeaturesEnable(app));
        assertEquals("Beta Features enable", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void conectividadMuestraBleYAntYEnBetaSusInterruptores() throws Exception {
        Activity prefs = preferencias();
        Activity conectividad = Robolectric.buildActivity(DALNONIXPreferenciasConectividadActivity.class,
                pulsar(prefs, R.id.layoutInfoConectivity)).setup().get();
        // On the emulated device BLE is reported as both available and enabled.
        assertEquals(R.drawable.ic_check, icono(conectividad, R.id.ble_disponible));
        assertEquals(R.drawable.ic_check, icono(conectividad, R.id.ble_habilitado));
        // Sin los servicios de ANT+ ni USB host
        assertEquals(R.drawable.ic_alert, icono(conectividad, R.id.ant_habilitado));
        assertEquals(app.getString(R.string.preferencia_info_ant_usb_status_no),
                ((TextView) conectividad.findViewById(R.id.disponible_host_usb)).getText().toString());
        // With beta features off, the BLE switch stays invisible.
        assertEquals(View.INVISIBLE, conectividad.findViewById(R.id.bleSwitchEnable).getVisibility());

        UtilDalnonix.setBetaFeaturesEnable(app, true);
        // Beta is stored first and the screen is built again, so the new instance reads the
        // setting when it is created.
        conectividad = Robolectric.buildActivity(DALNONIXPreferenciasConectividadActivity.class).setup().get();
        SwitchCompat ble = conectividad.findViewById(R.id.bleSwitchEnable);
        SwitchCompat ant = conectividad.findViewById(R.id.antSwitchEnable);
        assertTrue(ble.isShown() && ble.isChecked());
        // Switching BLE off unregisters sensor 1, and switching it on registers it again.
        ble.performClick();
        assertFalse(ManagerDalnonixSensors.getInstance().isRegisteredSensor(1));
        ble.performClick();
        assertTrue(ManagerDalnonixSensors.getInstance().isRegisteredSensor(1));
        // ANT+ no se puede registrar: el interruptor vuelve a apagado
        ant.performClick();
        assertFalse(ant.isChecked());
    }
}
