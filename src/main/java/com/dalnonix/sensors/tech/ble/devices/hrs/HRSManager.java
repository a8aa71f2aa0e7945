package com.dalnonix.sensors.tech.ble.devices.hrs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.dalnonix.sensors.tech.ble.devices.SensorGattManager;

import java.util.UUID;

/**
 * Maneja la conexion con un pulsometro BLE (Heart Rate Service).
 *
 * El flujo GATT (servicios, notificaciones, bateria) esta en SensorGattManager; aqui se indica el
 * servicio de pulso, se interpreta la medida de pulso (0x2A37) y se avisa a los callbacks.
 */
public class HRSManager extends SensorGattManager<HRSManagerCallbacks> {

    /**
     * Servicio y caracteristicas de pulso
     */
    public final static UUID HR_SERVICE_UUID = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
    private final static UUID HR_MEASUREMENT_CHARACTERISTIC_UUID = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");

    public HRSManager(Context context) {
        super(context, "HRS");
    }

    public void setGattCallbacks(HRSManagerCallbacks callbacks) {
        this.mCallbacks = callbacks;
    }

    @Override
    protected UUID getServiceUuid() {
        return HR_SERVICE_UUID;
    }

    @Override
    protected UUID getMeasurementCharacteristicUuid() {
        return HR_MEASUREMENT_CHARACTERISTIC_UUID;
    }

    @Override
    protected void onMeasurementReceived(BluetoothGattCharacteristic characteristic) {
        // Flags: bit 0 a 0 pulso uint8, a 1 pulso uint16 (little-endian)
        Integer flags = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        if (flags == null) {
            return;
        }
        int formato = (flags & 0x01) == 0 ? BluetoothGattCharacteristic.FORMAT_UINT8 : BluetoothGattCharacteristic.FORMAT_UINT16;
        Integer pulso = characteristic.getIntValue(formato, 1);
        if (pulso != null) {
            mCallbacks.onHRValueReceived(pulso);
        }
    }

    /**
     * Si el pulsometro ya esta enlazado se avisa
     */
    @Override
    protected void checkBonded(BluetoothDevice device) {
        if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
            mCallbacks.onBonded();
        }
    }

    @Override
    protected void notifyDeviceConnected() {
        mCallbacks.onDeviceConnected();
    }

    @Override
    protected void notifyDeviceDisconnected() {
        mCallbacks.onDeviceDisconnected();
    }

    @Override
    protected void notifyError(String message, int errorCode) {
        mCallbacks.onError(message, errorCode);
    }

    @Override
    protected void notifyDeviceNotSupported() {
        mCallbacks.onDeviceNotSupported();
    }

    @Override
    protected void notifyBatteryValue(int batteryLevel) {
        mCallbacks.onHRBatteryValueReceived(batteryLevel);
    }
}
