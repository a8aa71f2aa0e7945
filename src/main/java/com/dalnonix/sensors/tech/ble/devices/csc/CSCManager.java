package com.dalnonix.sensors.tech.ble.devices.csc;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.dalnonix.sensors.tech.ble.devices.SensorGattManager;

import java.util.UUID;

/**
 * Maneja la conexion con un sensor BLE de velocidad y cadencia (Cycling Speed and Cadence).
 *
 * El flujo GATT (servicios, notificaciones, bateria) esta en SensorGattManager; aqui se indica el
 * servicio CSC, se interpreta la medida CSC (0x2A5B) y se avisa a los callbacks. Los tiempos de
 * evento se pasan en bruto (1/1024 s).
 */
public class CSCManager extends SensorGattManager<CSCManagerCallbacks> {

    /**
     * Servicio y caracteristica de velocidad y cadencia
     */
    public final static UUID CYCLING_SPEED_AND_CADENCE_SERVICE_UUID = UUID.fromString("00001816-0000-1000-8000-00805f9b34fb");
    private final static UUID CSC_MEASUREMENT_CHARACTERISTIC_UUID = UUID.fromString("00002a5b-0000-1000-8000-00805f9b34fb");

    //Flags de la medida CSC
    private static final int WHEEL_REVOLUTIONS_DATA_PRESENT = 0x01;
    private static final int CRANK_REVOLUTION_DATA_PRESENT = 0x02;

    public CSCManager(Context context) {
        super(context, "CSC");
    }

    public void setGattCallbacks(CSCManagerCallbacks callbacks) {
        this.mCallbacks = callbacks;
    }

    @Override
    protected UUID getServiceUuid() {
        return CYCLING_SPEED_AND_CADENCE_SERVICE_UUID;
    }

    @Override
    protected UUID getMeasurementCharacteristicUuid() {
        return CSC_MEASUREMENT_CHARACTERISTIC_UUID;
    }

    @Override
    protected void onMeasurementReceived(BluetoothGattCharacteristic characteristic) {
        Integer flags = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        if (flags == null) {
            return;
        }
        int posicion = 1;
        // Rueda: vueltas acumuladas uint32 + tiempo del ultimo evento uint16
        if ((flags & WHEEL_REVOLUTIONS_DATA_PRESENT) != 0) {
            Integer vueltas = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, posicion);
            Integer tiempo = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, posicion + 4);
            posicion += 6;
            if (vueltas != null && tiempo != null) {
                mCallbacks.onWheelMeasurementReceived(vueltas, tiempo);
            }
        }
        // Biela: vueltas acumuladas uint16 + tiempo del ultimo evento uint16
        if ((flags & CRANK_REVOLUTION_DATA_PRESENT) != 0) {
            Integer vueltas = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, posicion);
            Integer tiempo = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, posicion + 2);
            if (vueltas != null && tiempo != null) {
                mCallbacks.onCrankMeasurementReceived(vueltas, tiempo);
            }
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
        mCallbacks.onBatteryValueReceived(batteryLevel);
    }
}
