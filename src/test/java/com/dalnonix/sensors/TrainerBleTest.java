/*
 * Exercises the trainer (type 3) through the shared BLE base against a TrainerStandIn. It covers
 * which sensor registrations are accepted, scanning, connecting and disconnecting, live data
 * fields, and what sendValueToTrainer delivers. Tests set the peripheral's state or a one-off
 * failure before conecta, then advance the main looper. They compare the statuses and values the
 * listener recorded.
 */
package com.dalnonix.sensors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import com.dalnonix.sensors.beans.DalnonixDevice;
import com.dalnonix.stubs.ble.TrainerStandIn;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;

/**
 * El rodillo por BLE a través de ManagerDalnonixSensors, sobre el rodillo simulado de stubs/host:
 * registro, búsqueda, conexión, datos en vivo y comandos.
 */
public class TrainerBleTest extends BleSensoresTestBase {

    private final TrainerStandIn rodillo = new TrainerStandIn("D0:00:00:00:00:03");

    @Test
    public void registroBleSoloConBleYAntRechazadoSinRadioAnt() {
        // Registration 2 is refused here; with FEATURE_BLUETOOTH_LE turned off, registration 1 is
        // refused as well, and neither counts as registered.
        assertFalse(manager.registerSensor(app, 2));
        assertFalse(manager.isRegisteredSensor(2));
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        assertFalse(manager.registerSensor(app, 1));
        assertFalse(manager.isRegisteredSensor(1));

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Registering 1 twice returns true both times, so a repeat registration is not an error.
        assertTrue(manager.registerSensor(app, 1));
        assertTrue(manager.registerSensor(app, 1));
        assertTrue(manager.isRegisteredSensor(1));
    }

    @Test
    public void busquedaEncuentraElRodilloUnaVezComoTipo3() {
        DalnonixDevice device = busca(rodillo);

        assertEquals(3, device.getType());
        assertEquals(0, device.getStatus());
        assertEquals(1, manager.getDevices().size());
        assertTrue(device.supportTypeSensor(1));
        assertEquals("Dalnonix Smart Pro", manager.getName(device, 1));
        assertEquals(rodillo.getAddress(), manager.getAddress(device, 1));
        // busca never stops the scan, so the manager is still searching here.
        assertTrue(manager.isSearching());
        // un anuncio por segundo: se avisa cada vez, la lista lo tiene una sola vez
        assertTrue(Collections.frequency(busqueda, "found:" + rodillo.getAddress()) >= 2);

        manager.stopScanDevices();
        assertFalse(manager.isSearching());
        // Only one start and one stop event may appear, however many found events came between
        // them.
        assertEquals(Arrays.asList("start", "stop"), busqueda.stream().filter(e -> !e.startsWith("found")).collect(Collectors.toList()));

        // Una búsqueda nueva dura su periodo entero: la parada pendiente de la anterior no la corta
        manager.startScanDevices(app);
        // SCAN_PERIOD is in milliseconds, so this idles one second short of a full period, and the
        // new scan must still be running at that point.
        segundos((int) (ManagerDalnonixSensors.SCAN_PERIOD / 1000) - 1);
        assertTrue(manager.isSearching());
    }

    @Test
    public void conectaYDesconecta() {
        DalnonixDevice device = conecta(rodillo);

        assertEquals(Arrays.asList(1, 2), estados(device));
        assertTrue(rodillo.isConnected());
        assertTrue(manager.isDeviceTypeConected(3));
        assertEquals(Collections.singletonList(device), manager.getDevicesConnected());
        // getIdHardware must return 24 for this peripheral.
        assertEquals(24, manager.getIdHardware(device));

        manager.disconnectDevice(device);
        segundos(1);
        assertEquals(Arrays.asList(1, 2, 0), estados(device));
        assertFalse(rodillo.isConnected());
        assertFalse(manager.isDeviceTypeConected(3));
        assertTrue(manager.getDevicesConnected().isEmpty());
    }

    @Test
    public void sinLaInfoDelRodilloLleganIgualSusDatos() {
        // The next read fails with status 137, yet field 1 must still report 150 two seconds after
        // connecting.
        rodillo.failNextRead(137);
        conecta(rodillo);
        segundos(2);
        assertEquals(150, ultimo(3, 1), 0);
    }

    @Test
    public void datosEnVivoDelRodillo() throws InterruptedException {
        rodillo.setRiderPower(200);
        rodillo.setRiderCadence(85);
        // la distancia de cada intervalo usa el reloj real: entre notificaciones pasa tiempo real
        long inicio = System.currentTimeMillis();
        conecta(rodillo);
        for (int i = 0; i < 3; i++) {
            segundos(1);
            // The 100 ms real sleep gives each distance interval some wall-clock time between
            // notifications.
            Thread.sleep(100);
        }
        long transcurrido = System.currentTimeMillis() - inicio;

        // The expected speed v comes from equilibriumSpeed for 200 W and the arguments shown;
        // field 2 is compared as v times 3.6.
        double v = TrainerStandIn.equilibriumSpeed(200, 0, 83, 0.004);
        assertEquals(200, ultimo(3, 1), 0);
        assertEquals(85, ultimo(3, 4), 0);
        assertEquals(v * 3.6, ultimo(3, 2), 0.01);
        double distancia = valores(3, 5).stream().mapToDouble(Double::doubleValue).sum();
        // Distance must be at least what v covers in 0.2 s and at most what it covers over the
        // whole elapsed real time.
        assertTrue(distancia >= v * 0.2 && distancia <= v * transcurrido / 1000.0);
        assertEquals(24, ultimo(3, 6), 0);
        // Fields 7 and 8 arrive as strings, so they are read from textos rather than numeros.
        assertEquals("Dalnonix Smart Pro v2", textos.get("3/7"));
        assertEquals("2.1.0", textos.get("3/8"));
        // estado: velocidad virtual (bit 1) llega como 1, el resto de bits a 0
        assertEquals(1, ultimo(3, 10), 0);
        assertEquals(0, ultimo(3, 9), 0);
    }

    @Test
    public void comandosLleganAlRodillo() {
        // The trainer starts locked so that command 4 with 0.0 can be seen to unlock it.
        rodillo.setLocked(true);
        conecta(rodillo);

        manager.sendValueToTrainer(4, 0.0);
        assertFalse(rodillo.isLocked());
        // Command 3 carries two values, which land as user weight and bike weight.
        manager.sendValueToTrainer(3, 60, 8.0);
        assertEquals(60, rodillo.getUserWeightKg(), 0);
        assertEquals(8, rodillo.getBikeWeightKg(), 0);
        // Codes 0, 1 and 2 move the mode to SLOPE, ERG and FREE, in turn, on the same connection.
        manager.sendValueToTrainer(0, 5.0);
        assertEquals(TrainerStandIn.Mode.SLOPE, rodillo.getMode());
        assertEquals(5.0, rodillo.getSlopePercent(), 1e-9);
        manager.sendValueToTrainer(1, 250);
        assertEquals(TrainerStandIn.Mode.ERG, rodillo.getMode());
        assertEquals(250, rodillo.getErgTarget(), 0);
        manager.sendValueToTrainer(2, 0.0);
        assertEquals(TrainerStandIn.Mode.FREE, rodillo.getMode());
    }

    @Test
    public void comandoSinRodilloConectadoNoHaceNada() {
        // The trainer is found but never connected, so its command count must stay at zero and its
        // mode at FREE.
        busca(rodillo);
        manager.sendValueToTrainer(1, 200);
        manager.sendValueToTrainer(0, 3.0);
        segundos(1);
        assertEquals(0, rodillo.getCommandCount());
        assertEquals(TrainerStandIn.Mode.FREE, rodillo.getMode());
    }

    @Test
    public void desconexionYErrorLleganAlListener() {
        // A single failed connection with status 133 yields 1, -1, 0 and leaves the device at
        // status 0, so it can be connected again.
        rodillo.failNextConnection(133);
        DalnonixDevice device = conecta(rodillo);
        assertEquals(Arrays.asList(1, -1, 0), estados(device));
        assertEquals(0, device.getStatus());

        // The retry is not failed, so it reaches status 2.
        manager.connectDevice(device, 1);
        segundos(1);
        assertEquals(2, device.getStatus());

        // el rodillo se apaga: el enlace cae con estado 8
        rodillo.powerOff();
        segundos(1);
        // Powering off appends -1 and 0 after the retry's 1 and 2, and type 3 no longer counts as
        // connected.
        assertEquals(Arrays.asList(1, -1, 0, 1, 2, -1, 0), estados(device));
        assertFalse(manager.isDeviceTypeConected(3));
    }
}
