package com.dalnonix.sensors;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.dalnonix.sensors.beans.DalnonixDevice;
import com.dalnonix.stubs.ble.BlePeripheralStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base de las pruebas de los sensores BLE: el manager de la app con sus dos listeners anotando lo
 * que recibe, el adaptador Bluetooth encendido y los dispositivos simulados de stubs/host.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BleSensoresTestBase {

    protected final Application app = RuntimeEnvironment.getApplication();
    protected final ManagerDalnonixSensors manager = ManagerDalnonixSensors.getInstance();

    /** Eventos de búsqueda: "start", "stop", "found:<id>" */
    protected final List<String> busqueda = new ArrayList<>();
    /** Estado de cada aviso onDeviceChangedStatus, por id del dispositivo */
    protected final Map<String, List<Integer>> estados = new HashMap<>();
    /** Valores numéricos recibidos por "tipo/campo" */
    protected final Map<String, List<Double>> numeros = new HashMap<>();
    /** Último texto recibido por "tipo/campo" */
    protected final Map<String, String> textos = new HashMap<>();

    @Before
    public void preparaBle() {
        manager.clearAll();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        manager.setFoundDfuDevices(false);
        manager.setOnScanListener(new ManagerDalnonixSensors.OnScanListener() {
            @Override
            public void onErrorSearching(int sensor) {
                busqueda.add("error");
            }

            @Override
            public void onStartSearching() {
                busqueda.add("start");
            }

            @Override
            public void onStopSearching() {
                busqueda.add("stop");
            }

            @Override
            public void onDeviceFound(DalnonixDevice device) {
                busqueda.add("found:" + device.getId());
            }
        });
        manager.setOnDevicesListener(new ManagerDalnonixSensors.OnDevicesListener() {
            @Override
            public void onDeviceChangedStatus(DalnonixDevice device, int connectionStatus, int currentdStatus) {
                estados.computeIfAbsent(device.getId(), k -> new ArrayList<>()).add(device.getStatus());
            }

            @Override
            public void onDataStringReceived(int deviceType, int field, String value) {
                textos.put(deviceType + "/" + field, value);
            }

            @Override
            public void onDataNumberReceived(int deviceType, int field, double value) {
                numeros.computeIfAbsent(deviceType + "/" + field, k -> new ArrayList<>()).add(value);
            }
        });
    }

    @After
    public void limpia() {
        manager.setOnScanListener(null);
        manager.setOnDevicesListener(null);
        manager.clearAll();
    }

    /** Deja pasar n segundos en el looper principal (un tick de los dispositivos por segundo) */
    protected void segundos(int n) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(n));
    }

    /** Registra BLE, busca con el dispositivo encendido y devuelve lo que encontró el manager */
    protected DalnonixDevice busca(BlePeripheralStandIn dispositivo) {
        manager.registerSensor(app, 1);
        dispositivo.powerOn();
        manager.startScanDevices(app);
        segundos(2);
        synchronized (manager.getDevices()) {
            for (DalnonixDevice device : manager.getDevices()) {
                if (device.getId().equals(dispositivo.getAddress())) {
                    return device;
                }
            }
        }
        return null;
    }

    /** Busca el dispositivo, para la búsqueda y lo conecta */
    protected DalnonixDevice conecta(BlePeripheralStandIn dispositivo) {
        DalnonixDevice device = busca(dispositivo);
        manager.stopScanDevices();
        manager.connectDevice(device, 1);
        shadowOf(Looper.getMainLooper()).idle();
        segundos(1);
        return device;
    }

    protected List<Double> valores(int tipo, int campo) {
        return numeros.getOrDefault(tipo + "/" + campo, new ArrayList<>());
    }

    /** Último valor recibido de ese tipo y campo, NaN si no llegó ninguno */
    protected double ultimo(int tipo, int campo) {
        List<Double> lista = valores(tipo, campo);
        return lista.isEmpty() ? Double.NaN : lista.get(lista.size() - 1);
    }

    protected List<Integer> estados(DalnonixDevice device) {
        return estados.getOrDefault(device.getId(), new ArrayList<>());
    }
}
