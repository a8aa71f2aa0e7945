/*
 * Relays trainer events to the listener of dalnonixBle while the trainer is handled through the
 * DFU manager, with no power, speed or cadence handling. A hardware id is mapped to a model name
 * and sent as a number under 6 and a string under 7. Firmware text goes under 8, all tagged with
 * 3. Errors, unsupported devices and connection changes are reported with bmDevice, which
 * setSensorDevice can replace. Every call does nothing while the listener is null.
 */
package com.dalnonix.sensors.tech.ble.devices.trainer_dfu;

import android.util.Log;

import com.dalnonix.sensors.beans.DalnonixSensorDevice;
import com.dalnonix.sensors.tech.ble.DalnonixSensorBle;

public class TrainerManagerCallbacksImplDFU {

    private DalnonixSensorBle dalnonixBle;
    /**
     * The device passed with every connection, disconnection and error event. It can be replaced
     * later.
     */
    private DalnonixSensorDevice bmDevice;
    private long speedLastTime = 0;


    /**
     * El trainer manager implementa las llamadas por defecto del librería.
     */
    public TrainerManagerCallbacksImplDFU(DalnonixSensorBle dalnonixBle, DalnonixSensorDevice bmDevice) {
        this.dalnonixBle = dalnonixBle;
        this.bmDevice = bmDevice;
    }

    public void setSensorDevice(DalnonixSensorDevice device) {
        this.bmDevice = device;
    }

    public void onTrainerIdHardwareValueReceived(final int idCode) {
        Log.d("DALNONIX_SENSORS_LIB", "ID HARDWARE: " + idCode);
        // Remains empty when the id matches no case, and the listener then receives "" as the type
        // name.
        String trainerType = "";
        if (dalnonixBle.getListener() != null) {

            switch (idCode) {
                case 32: {
                    Log.v("DALNONIX_SENSORS_LIB", "TIPO BICICLETA BIKE V1: " + idCode);
                    trainerType = "Dalnonix Smart Bike v1";
                    break;
                }
                case 17: {
                    Log.v("DALNONIX_SENSORS_LIB", "TIPO RODILLO CLASSIC 1: " + idCode);
                    trainerType = "Dalnonix Smart Classic v1";
                    break;
                }
                case 21: {
                    Log.v("DALNONIX_SENSORS_LIB", "TIPO RODILLO CLASSIC 2: " + idCode);
                    trainerType = "Dalnonix Smart Classic v2";
                    break;
                }
                case 22: {
                    Log.v("DALNONIX_SENSORS_LIB", "TIPO RODILLO PRO 1: " + idCode);
                    trainerType = "Dalnonix Smart Pro v1";
                    break;
                }
                case 24: {
                    Log.v("DALNONIX_SENSORS_LIB", "TIPO RODILLO PRO 2: " + idCode);
                    trainerType = "Dalnonix Smart Pro v2";
                    break;
                }
                case 25: {
                    Log.v("DALNONIX_SENSORS_LIB", "TIPO RODILLO AIR 1: " + idCode);
                    trainerType = "Dalnonix Smart Air v1";
                    break;
                }
                case 23: {
                    Log.v("DALNONIX_SENSORS_LIB", "TIPO RODILLO GO: " + idCode);
                    trainerType = "Dalnonix Smart GO";
                    break;
                }
                default: {
                    Log.v("DALNONIX_SENSORS_LIB", "TIPO DE TRAINNER NO RECONOCIDO: "+idCode+"...");
                    break;
                }
            }
            // The id is sent before the name, for every id, including ids with no matching case.
            dalnonixBle.getListener().onDataNumberReceived(3, 6,idCode);
            dalnonixBle.getListener().onDataStringReceived(3, 7, trainerType);
        }
    }

    public void onTrainerFirmwareValueReceived(final String firmwareVersion) {
        Log.d("DALNONIX_SENSORS_LIB", "FIRMWARE VERSION: " + firmwareVersion);
        if (dalnonixBle.getListener() != null) {
            dalnonixBle.getListener().onDataStringReceived(3, 8, firmwareVersion);
        }
    }

    public void onError(final String message, final int errorCode) {
        // Only errorCode and bmDevice reach the listener. The message goes to the log alone.
        Log.e("DALNONIX_SENSORS_LIB", "Error Trainer:" + message + " " + errorCode);
        if (dalnonixBle.getListener() != null) {
            dalnonixBle.getListener().onDeviceConnectionError(bmDevice, errorCode);
        }
    }

    public void onDeviceNotSupported() {
        if(dalnonixBle.getListener() != null) {
            // The unsupported-device case is reported as a connection error with code 0, so a
            // listener tells it apart from other errors only by that code.
            dalnonixBle.getListener().onDeviceConnectionError(bmDevice, 0);
        }
    }

    public void onDeviceConnected() {
        if (dalnonixBle.getListener() != null)
            dalnonixBle.getListener().onDeviceConnected(bmDevice);
    }

    public void onDeviceDisconnected() {
        if (dalnonixBle.getListener() != null)
            dalnonixBle.getListener().onDeviceDisconnected(bmDevice);
    }
}
