/*
 * Robolectric tests for the home screen after login. They drive the side navigation menu and the
 * toolbar, and check which activity or intent each option starts and how the drawer lock follows
 * the device search screen. They also check how the session screen reacts at start when Bluetooth
 * is off or the location permission is denied. Each test first calls entrar from the shared base
 * class and then works on the activity field. The helpers fire a menu item or read a toolbar icon,
 * let the main looper run, and read back what the activity started.
 */
package com.dalnonix.bkoolmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;

import com.dalnonix.bkoolmobile.activities.preferencias.DALNONIXPreferenciasActivity;
import com.dalnonix.bkoolmobile.fragments.BusquedaDispositivosFragment;
import com.dalnonix.bkoolmobile.fragments.ConfiguracionEntrenamientoFragment;
import com.dalnonix.sensors.ManagerDalnonixSensors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;


/**
 * El menú lateral y la barra de DALNONIXHomeActivity tras el login, y lo que la pantalla de sesión
 * pide al arrancar (Bluetooth, permiso de localización).
 */
@RunWith(RobolectricTestRunner.class)
public class MenuHomeTest extends AppEntrenamientoTestBase {

    /**
     * Fires the navigation item as if tapped, then idles the main looper so posted work runs
     * before anything is read. It returns the next intent the activity started, or null if there
     * is none, so each call consumes one started intent.
     */
    private Intent opcion(int id) {
        ((NavigationView) activity.findViewById(R.id.navegacion_menu)).getMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Reads which drawable resource the toolbar item's icon was created from, so the tests compare
     * R.drawable ids instead of bitmaps.
     */
    private int icono(int item) {
        return shadowOf(activity.getToolbarView().getMenu().findItem(item).getIcon()).getCreatedFromResId();
    }

    @Test
    public void menuLateralLlevaABusquedaPreferenciasCompartirYTienda() throws Exception {
        entrar(null);
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // Each opcion call takes one started intent off the queue, so these checks must follow the
        // order of the taps.
        assertEquals(DALNONIXPreferenciasActivity.class.getName(), opcion(R.id.navegacion_preferencias).getComponent().getClassName());
        Intent compartir = opcion(R.id.navegacion_compartir);
        assertEquals(Intent.ACTION_CHOOSER, compartir.getAction());
        // The share option wraps the real intent in a chooser; the text of the inner intent must
        // contain the package name.
        assertTrue(compartir.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT).contains(app.getPackageName()));
        assertEquals(app.getString(R.string.dalnonixStoreUrl), opcion(R.id.navegacion_tienda_dalnonix).getDataString());

        // Opening the device search locks the drawer closed; going back to the training setup
        // unlocks it again.
        opcion(R.id.navegacion_connect);
        esperarPantalla(activity, BusquedaDispositivosFragment.class);
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(Gravity.START));
        activity.onBackPressed();
        esperarPantalla(activity, ConfiguracionEntrenamientoFragment.class);
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(Gravity.START));
    }

    @Test
    public void iconosDeLaBarraMuestranLoConectadoYLaRuedaLaBusqueda() throws Exception {
        // Only the trainer is powered on before entering.
        rodillo.powerOn();
        // El pulsómetro guardado está apagado: la búsqueda sigue hasta agotar su tiempo
        entrar(null, rodillo, pulsometro);
        hasta(() -> dispositivo(rodillo.getAddress()) != null);

        // While the search is running the progress item is visible. Power and cadence get the
        // plain icons and pulse gets the off icon.
        assertTrue(activity.getToolbarView().getMenu().findItem(R.id.menu_progress).isVisible());
        assertEquals(R.drawable.ic_menu_potencia, icono(R.id.menu_power));
        assertEquals(R.drawable.ic_menu_cadencia, icono(R.id.menu_cadencia));
        assertEquals(R.drawable.ic_menu_pulso_off, icono(R.id.menu_pulso));

        hasta(() -> !ManagerDalnonixSensors.getInstance().isSearching());
        assertFalse(activity.getToolbarView().getMenu().findItem(R.id.menu_progress).isVisible());
        // Tapping the pulse icon of a sensor that is not connected opens the device search.
        shadowOf(activity).clickMenuItem(R.id.menu_pulso);
        esperarPantalla(activity, BusquedaDispositivosFragment.class);
    }

    @Test
    public void bluetoothApagadoAvisaYAlEncenderloBusca() throws Exception {
        // With the adapter disabled, entering shows a snackbar warning. Its action asks the system
        // to enable Bluetooth through a request for result.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        entrar(null);
        assertEquals(app.getString(R.string.WARNING_BLE), textoSnackbar(activity));
        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        ShadowActivity.IntentForResult peticion = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, peticion.intent.getAction());

        // The adapter is switched on before the result is delivered, so RESULT_OK for the same
        // request finds Bluetooth ready and starts the sensor search.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(activity).receiveResult(peticion.intent, Activity.RESULT_OK, null);
        assertTrue(ManagerDalnonixSensors.getInstance().isSearching());
    }

    @Test
    public void permisoDeLocalizacionConcedidoArrancaLaBusqueda() throws Exception {
        String[] permisos = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        // Both location permissions are denied before entering, so the session screen holds back
        // the search and requests them.
        shadowOf((android.app.Application) app).denyPermissions(permisos);
        entrar(null);
        // La pantalla de sesión para la búsqueda y pide el permiso para sí
        assertFalse(ManagerDalnonixSensors.getInstance().isSearching());
        ShadowActivity.PermissionsRequest peticion = shadowOf(activity).getLastRequestedPermission();

        shadowOf((android.app.Application) app).grantPermissions(permisos);
        // Answers the screen's own request code with both permissions granted, as the system does
        // after the user accepts.
        activity.onRequestPermissionsResult(peticion.requestCode, permisos,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(ManagerDalnonixSensors.getInstance().isSearching());
    }
}
