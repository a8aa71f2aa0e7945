/*
 * Tests the device search screen against the `rodillo` and `pulsometro` test peripherals:
 * permission prompts, finding devices, pairing and unpairing, unlocking a locked trainer, and
 * automatic reconnection of saved devices. Each test enters the app, opens the search screen and
 * drives it through clicks and the main looper. `ranura` finds the on-screen slot that shows a
 * given address. `finBusqueda` advances the looper past one scan period, so the next `ibReload`
 * press starts a fresh scan. Scan and pairing state are read from the `ManagerDalnonixSensors`
 * singleton and from the address that `UtilDalnonix` stores.
 */
package com.dalnonix.bkoolmobile.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dalnonix.bkoolmobile.AppEntrenamientoTestBase;
import com.dalnonix.bkoolmobile.R;
import com.dalnonix.bkoolmobile.general.UtilDalnonix;
import com.dalnonix.bkoolmobile.views.LinkDeviceView;
import com.dalnonix.sensors.ManagerDalnonixSensors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * La búsqueda de dispositivos (modo 2, desde el menú lateral) con el rodillo y el pulsómetro
 * simulados.
 */
@RunWith(RobolectricTestRunner.class)
public class BusquedaDispositivosTest extends AppEntrenamientoTestBase {

    private ManagerDalnonixSensors manager() {
        return ManagerDalnonixSensors.getInstance();
    }

    /** La ranura (imageDeviceN) que muestra ese dispositivo, o null */
    private FrameLayout ranura(String address) {
        // Checks the slot layouts `imageDevice1` to `imageDevice15` in order, looking each one up
        // by resource name. It returns the first slot whose first child shows the device with this
        // address. Empty slots are skipped by the child count check.
        for (int i = 1; i <= 15; i++) {
            FrameLayout f = activity.findViewById(activity.getResources().getIdentifier("imageDevice" + i, "id", activity.getPackageName()));
            if (f.getChildCount() > 0 && ((LinkDeviceView) f.getChildAt(0)).getDevice().getId().equals(address)) {
                return f;
            }
        }
        return null;
    }

    private void finBusqueda() {
        // `SCAN_PERIOD` is in milliseconds and integer division drops any remainder, so one extra
        // second is added. For example, 10500 ms gives 10 + 1 = 11 s of looper time, which is past
        // the scan timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(ManagerDalnonixSensors.SCAN_PERIOD / 1000 + 1));
        assertFalse(manager().isSearching());
    }

    @Test
    public void buscarPideElBluetoothYLaLocalizacion() throws Exception {
        entrar(null);
        abrirBusqueda();
        // Opening the screen starts a scan, so it is run out before Bluetooth is turned off. The
        // reload press then takes the permission path instead of joining a running scan.
        finBusqueda();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);

        pulsar(activity, R.id.ibReload);
        assertEquals(app.getString(R.string.WARNING_BLE), textoSnackbar(activity));
        // Clicking the snackbar action should ask the system to enable Bluetooth. The next started
        // activity is that request.
        activity.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_action).performClick();
        Intent pedido = shadowOf(activity).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, pedido.getAction());

        // El usuario enciende el Bluetooth, pero la localización está apagada: no se busca
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        localizacion(false);
        // Delivering `RESULT_OK` for the enable request and idling the looper runs the result
        // handler. Because location is off, that handler shows the location alert instead of
        // scanning.
        shadowOf(activity).receiveResult(pedido, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.encender_location_descripcion), mensajeAlerta());
        pulsarAlerta(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // Opening location settings alone does not start a scan.
        assertFalse(manager().isSearching());

        localizacion(true);
        activity.findViewById(R.id.ibReload).performClick();
        // With Bluetooth and location both on, the reload starts the scan, shows the searching
        // text and hides the reload button.
        assertTrue(manager().isSearching());
        assertEquals(app.getString(R.string.SEARCHING_DEVICES), texto(R.id.tvSearchingDevices));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.ibReload).getVisibility());
    }

    @Test
    public void encuentraEmparejaYDesempareja() throws Exception {
        entrar(null);
        rodillo.powerOn();
        pulsometro.powerOn();
        abrirBusqueda();
        pulsar(activity, R.id.ibReload);
        hasta(() -> ranura(rodillo.getAddress()) != null && ranura(pulsometro.getAddress()) != null);
        finBusqueda();
        // After the scan ends, the header reports the count of devices found by replacing the
        // `%%COUNT%%` placeholder, here with 2.
        assertEquals(app.getString(R.string.DEVICES_FOUND).replace("%%COUNT%%", "2"), texto(R.id.tvSearchingDevices));

        // Seleccionar: el panel con nombre, dirección y "emparejar"
        ranura(rodillo.getAddress()).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rlSelected).getVisibility());
        // The panel title is the device name, a line break, and the address in parentheses.
        assertEquals("Dalnonix Smart Pro\n(" + rodillo.getAddress() + ")", texto(R.id.tvDeviceTitle));
        assertEquals(app.getString(R.string.PAIR), texto(R.id.bLink));

        pulsar(activity, R.id.bLink);
        // Pairing is confirmed once the trainer address is stored as the user's trainer.
        hasta(() -> rodillo.getAddress().equals(UtilDalnonix.getTrainerAddress(app)));
        LinkDeviceView vista = (LinkDeviceView) ranura(rodillo.getAddress()).getChildAt(0);
        assertTrue(vista.isLinked());
        assertTrue(rodillo.isConnected());
        // Con el id de hardware el panel vuelve a abrirse sobre la ranura elegida, que se
        // desmarca al elegir otra
        hasta(() -> manager().getIdHardware(vista.getDevice()) > 0);
        assertTrue(vista.isSelected());
        ranura(pulsometro.getAddress()).performClick();
        assertFalse(vista.isSelected());

        ranura(rodillo.getAddress()).performClick();
        assertEquals(app.getString(R.string.UNPAIR), texto(R.id.bLink));
        pulsar(activity, R.id.bLink);
        // Unpairing clears the stored trainer address as soon as the click is handled. The
        // disconnect and the slot's unlinked state come later, so the next line waits for them.
        assertNull(UtilDalnonix.getTrainerAddress(app));
        hasta(() -> !rodillo.isConnected() && !vista.isLinked());
    }

    @Test
    public void desbloqueaElRodilloConIdDeHardwareMayorQue23() throws Exception {
        rodillo.setLocked(true);
        rodillo.powerOn();
        entrar(null, rodillo);
        // The locked trainer is saved at entry, so it connects on its own. The test waits until
        // the manager knows the device before opening the search screen.
        hasta(() -> dispositivo(rodillo.getAddress()) != null);
        abrirBusqueda();

        ranura(rodillo.getAddress()).performClick();
        // The unlock button is shown for the locked trainer.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bunlock).getVisibility());
        pulsar(activity, R.id.bunlock);
        // The unlock dialog is found by its fragment tag. `bContinue` starts the unlock on the
        // trainer.
        DialogFragment dialogo = (DialogFragment) dialogo(activity, "BusquedaDesbloqueoDialogFragment");
        dialogo.getView().findViewById(R.id.bContinue).performClick();
        hasta(() -> !rodillo.isLocked());

        // El rodillo vuelve a mandar datos: el diálogo da el desbloqueo por terminado
        TextView titulo = dialogo.getView().findViewById(R.id.textoTitleInfo);
        // The dialog title only switches to the finished text after the trainer sends data again.
        hasta(() -> app.getString(R.string.liberar_rodillo_terminado_title).equals(titulo.getText().toString()));
    }

    @Test
    public void losGuardadosSeConectanSolosAlBuscar() throws Exception {
        entrar(null, rodillo, pulsometro);
        abrirBusqueda();
        finBusqueda();
        // Both devices are powered on only after the first scan has ended. That means only the
        // reload scan can find them.
        rodillo.powerOn();
        pulsometro.powerOn();

        pulsar(activity, R.id.ibReload);
        hasta(() -> dispositivo(rodillo.getAddress()) != null && dispositivo(pulsometro.getAddress()) != null);
        // Both saved devices must reach the linked state without pressing pair.
        hasta(() -> ((LinkDeviceView) ranura(rodillo.getAddress()).getChildAt(0)).isLinked()
                && ((LinkDeviceView) ranura(pulsometro.getAddress()).getChildAt(0)).isLinked());
    }
}
