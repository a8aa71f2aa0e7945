/*
 * Checks the bytes ManagerDalnonixSensors writes to a trainer for each command code, building the
 * trainer directly from Robolectric's Bluetooth shadows instead of a scan. Setup hands a type 3
 * DalnonixSensorDevice to onDeviceFound and connects it. It then registers two services on the
 * resulting shadow GATT: device information with a readable hardware value, and CONFIG with a
 * write-without-response COMANDOS characteristic. The test reports the connection, then reads back
 * the last written bytes as hex after each sendValueToTrainer call.
 */
package com.dalnonix.sensors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.dalnonix.sensors.beans.DalnonixDevice;
import com.dalnonix.sensors.beans.DalnonixSensorDevice;
import com.dalnonix.sensors.utils.UtilSensors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.UUID;

/**
 * Paginas de comando que llegan al trainer a traves del manager, con un trainer minimo en los
 * shadows de Bluetooth de Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
public class ComandosTrainerTest {

    /**
     * 0x180A is the standard Device Information service, and 0x2A27 is its Hardware Revision
     * String characteristic, given the value "24" here.
     */
    private static final UUID INFO = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    private static final UUID HARDWARE = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");
    /**
     * Vendor-specific UUIDs under which the setup builds the writable command characteristic.
     */
    private static final UUID CONFIG = UUID.fromString("f03eee01-4910-473c-be46-960948c2f59c");
    private static final UUID COMANDOS = UUID.fromString("f03ee002-4910-473c-be46-960948c2f59c");

    /**
     * The manager is a process-wide singleton, so it is cleared before and after each test;
     * otherwise devices and listeners would carry over between tests.
     */
    private final ManagerDalnonixSensors manager = ManagerDalnonixSensors.getInstance();
    private BluetoothDevice bt;
    private BluetoothGatt gatt;
    private DalnonixDevice trainer;

    @Before
    public void conectaTrainer() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        manager.clearAll();
        // Dropping the listener keeps callbacks registered by earlier tests from running here.
        manager.setOnDevicesListener(null);
        // Registration 1 must succeed, since FEATURE_BLUETOOTH_LE is enabled just above.
        assertTrue(manager.registerSensor(app, 1));

        // el escaner avisa de un trainer dalnonix (tipo 3)
        bt = ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:01");
        DalnonixSensorDevice sensorDevice = new DalnonixSensorDevice();
        sensorDevice.setDispositivo(bt);
        sensorDevice.setType(3);
        // Passing the device straight to onDeviceFound skips scanning, and it becomes the first
        // entry of getDevices.
        manager.onDeviceFound(sensorDevice);
        trainer = manager.getDevices().get(0);

        manager.connectDevice(trainer, 1);
        // connectDevice opens a GATT on the shadow device, and the first one recorded is taken as
        // the connection to configure.
        gatt = shadowOf(bt).getBluetoothGatts().get(0);

        BluetoothGattService info = new BluetoothGattService(INFO, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic hardware = new BluetoothGattCharacteristic(HARDWARE,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        hardware.setValue("24");
        info.addCharacteristic(hardware);
        BluetoothGattService config = new BluetoothGattService(CONFIG, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        config.addCharacteristic(new BluetoothGattCharacteristic(COMANDOS,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        // The services are added after connectDevice but before the test reports the connection,
        // so they are already present when they are discovered.
        shadowOf(gatt).addDiscoverableService(info);
        shadowOf(gatt).addDiscoverableService(config);
    }

    @After
    public void limpia() {
        manager.clearAll();
        // Idling after clearing lets callbacks queued by the disconnect run within this test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the most recent bytes written to the GATT in hex, so each assertion sees only the
     * write made by this call.
     */
    private String envia(int comando, double... valores) {
        manager.sendValueToTrainer(comando, valores);
        return UtilSensors.toHexString(shadowOf(gatt).getLatestWrittenBytes());
    }

    @Test
    public void paginasDeComando() {
        // Reporting STATE_CONNECTED with GATT_SUCCESS drives the manager's connection callback;
        // the writes checked below happen after it.
        shadowOf(bt).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);

        // Codes 0 to 5 are checked in sequence against the latest write only: code 3 takes two
        // values and code 5 none.
        assertEquals("33FFFFFFFF1450FF", envia(0, 5.0));
        assertEquals("3125FFFFFFFF2003", envia(1, 200));
        assertEquals("3025FFFFFFFFFF00", envia(2, 0.0));
        assertEquals("374C1DFFA00F7000", envia(3, 75, 8.0));
        assertEquals("F025FFFFFFFFFF00", envia(4, 0.0));
        assertEquals("F1FFFFFFFFFFFF01", envia(5));
    }
}
