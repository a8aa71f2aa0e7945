/*
 * Exercises the heart-rate monitor (type 2) and the speed and cadence sensor (type 6) through the
 * shared BLE base. It covers finding both in a scan, connecting and disconnecting each, and the
 * live values the manager reports. Each test sets values on the peripheral objects before
 * connecting, then advances the main looper a number of seconds. It reads back what the listener
 * recorded under "type/field" keys.
 */
package com.dalnonix.sensors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalnonix.sensors.beans.DalnonixDevice;
import com.dalnonix.stubs.ble.HeartRateMonitorStandIn;
import com.dalnonix.stubs.ble.SpeedCadenceSensorStandIn;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

/**
 * Pulsómetro (tipo 2) y sensor de velocidad y cadencia (tipo 6) a través de ManagerDalnonixSensors,
 * sobre los dispositivos simulados de stubs/host: búsqueda, emparejado y datos.
 */
public class PulsometroCscBleTest extends BleSensoresTestBase {

    /**
     * The addresses also serve as device ids, because busca matches found devices against
     * getAddress.
     */
    private final HeartRateMonitorStandIn pulsometro = new HeartRateMonitorStandIn("C0:00:00:00:00:02", "HRM Pecho");
    private final SpeedCadenceSensorStandIn csc = new SpeedCadenceSensorStandIn("C0:00:00:00:00:06", "CSC Sensor");

    @Test
    public void busquedaEncuentraPulsometroYCscConNombreYDireccion() {
        // Both peripherals advertise during the second search, yet the manager must keep two
        // entries, not one per sighting.
        csc.powerOn();
        DalnonixDevice hr = busca(pulsometro);
        DalnonixDevice velocidad = busca(csc);

        assertEquals(2, manager.getDevices().size());
        assertEquals(2, hr.getType());
        assertEquals("HRM Pecho", manager.getName(hr, 1));
        assertEquals("C0:00:00:00:00:02", manager.getAddress(hr, 1));
        assertEquals(6, velocidad.getType());
        assertEquals("CSC Sensor", manager.getName(velocidad, 1));
        assertEquals("C0:00:00:00:00:06", manager.getAddress(velocidad, 1));
    }

    @Test
    public void emparejaYDesemparejaCadaUno() {
        // Each conecta runs its own scan and connect, after which both types must count as
        // connected.
        DalnonixDevice hr = conecta(pulsometro);
        DalnonixDevice velocidad = conecta(csc);
        assertTrue(manager.isDeviceTypeConected(2) && manager.isDeviceTypeConected(6));
        assertEquals(2, manager.getDevicesConnected().size());

        manager.disconnectDevice(hr);
        manager.disconnectDevice(velocidad);
        segundos(1);
        // Each device reports the status sequence 1, 2, 0, and the 0 arrives within the second
        // idled after disconnectDevice.
        for (DalnonixDevice device : Arrays.asList(hr, velocidad)) {
            assertEquals(Arrays.asList(1, 2, 0), estados(device));
        }
        assertFalse(pulsometro.isConnected() || csc.isConnected());
        assertTrue(manager.getDevicesConnected().isEmpty());
    }

    @Test
    public void pulsoYBateriaEnVivo() {
        pulsometro.setHeartRate(142);
        pulsometro.setBatteryLevel(87);
        conecta(pulsometro);
        segundos(4);

        // Four seconds at one tick per second give at least four type 2 field 3 samples, each
        // within 1 of 142.
        List<Double> pulsos = valores(2, 3);
        assertTrue(pulsos.size() >= 4);
        for (double bpm : pulsos) {
            assertEquals(142, bpm, 1);
        }
        assertEquals(87, ultimo(2, 15), 0);
        // con el pulso en uint16 (flags bit 0) se lee igual
        pulsometro.setUint16Format(true);
        // 300 does not fit in one byte, so it can only read back as 300 if the uint16 format is
        // parsed.
        pulsometro.setHeartRate(300);
        segundos(1);
        assertEquals(300, ultimo(2, 3), 1);
    }

    @Test
    public void velocidadDistanciaCadenciaYBateriaEnVivo() {
        csc.setSpeedKmh(36);
        csc.setCadenceRpm(90);
        csc.setBatteryLevel(64);
        conecta(csc);
        segundos(1);
        // The battery is checked before numeros is cleared, so only the next ten seconds feed the
        // speed and distance checks.
        assertEquals(64, ultimo(6, 15), 0);
        // The wheel count here is the baseline for the distance sum below.
        long vueltas = csc.getWheelRevolutions();
        numeros.clear();
        segundos(10);

        assertEquals(36, ultimo(6, 2), 0.5);
        assertEquals(90, ultimo(6, 4), 0.5);
        // la distancia de cada intervalo son las vueltas de rueda de ese intervalo por 2,096 m
        double distancia = valores(6, 5).stream().mapToDouble(Double::doubleValue).sum();
        assertEquals((csc.getWheelRevolutions() - vueltas) * 2.096, distancia, 1e-6);
        // 36 km/h is 10 m/s, so ten seconds cover about 100 m. The 2.1 tolerance allows roughly
        // one 2.096 m wheel turn either way.
        assertEquals(100, distancia, 2.1);
    }
}
