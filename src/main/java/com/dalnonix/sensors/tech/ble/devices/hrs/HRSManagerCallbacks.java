/*
 * Relays heart-rate sensor events to the listener held by the shared DalnonixSensorBle object,
 * tagging numeric readings with fixed codes and attaching the current device to connection events.
 * Each forwarding method skips the listener when none is registered; bonding and
 * unsupported-device events are only logged.
 */
package com.dalnonix.sensors.tech.ble.devices.hrs;

import android.util.Log;

import com.dalnonix.sensors.beans.DalnonixSensorDevice;
import com.dalnonix.sensors.tech.ble.DalnonixSensorBle;

public class HRSManagerCallbacks {

    private DalnonixSensorBle dalnonixBle;
    /**
     * Device reported by the connect, disconnect and error callbacks; setSensorDevice replaces it,
     * so later events carry the new device.
     */
    private DalnonixSensorDevice bmDevice;

    public HRSManagerCallbacks(DalnonixSensorBle dalnonixBle, DalnonixSensorDevice bmDevice)
    {
        this.dalnonixBle = dalnonixBle;
        this.bmDevice = bmDevice;
    }

    public void setSensorDevice(DalnonixSensorDevice sensorDevice)
    { this.bmDevice = sensorDevice; }

    public void onHRValueReceived(int heartRate) {

        Log.d("DALNONIX_SENSORS_LIB", "EVAL HEART RATE: " + heartRate);

        if (dalnonixBle.getListener() != null) {
            // Shares its first code with the battery reading but differs in the second, so
            // listeners tell the two readings apart by that pair.
            dalnonixBle.getListener().onDataNumberReceived(2, 3, heartRate);
        }
    }


    public void onHRBatteryValueReceived(int batteryLevel) {

        Log.d("DALNONIX_SENSORS_LIB", "EVAL BATTERY HEART RATE: " + batteryLevel);
        if (dalnonixBle.getListener() != null) {
            dalnonixBle.getListener().onDataNumberReceived(2, 15, batteryLevel);
        }
    }

    /**
     * * Called when the device has connected *
     */
    public void onDeviceConnected() {

        if (dalnonixBle.getListener() != null) {

            dalnonixBle.getListener().onDeviceConnected(bmDevice);

        }
    }

    /**
     * * Called when the device has disconnected *
     */
    public void onDeviceDisconnected() {

        if (dalnonixBle.getListener() != null) {
            dalnonixBle.getListener().onDeviceDisconnected(bmDevice);
        }
    }

    /**
     * * Called when the device has been successfully bonded *
     */
    public void onBonded() {
        Log.d("DALNONIX_SENSORS_LIB", "HRS: enlazado");
    }

    /**
     * * Called when an error occurred *
     */
    public void onError(String message, int errorCode) {
        Log.d("DALNONIX_SENSORS_LIB", "Error HRS:" + message);
        if (dalnonixBle.getListener() != null) {
            // The message is only logged; the listener gets just the device and error code.
            dalnonixBle.getListener().onDeviceConnectionError(bmDevice,errorCode);
        }
    }

    /**
     * * Called when the device is not supported. *
     */
    public void onDeviceNotSupported() {
        Log.d("DALNONIX_SENSORS_LIB", "HRS: Dispositivo no soportado");
    }
}
