/*
 * Turns raw trainer readings into listener events and derives two values on the way. Speed is
 * converted as it arrives, and each pair of valid speed samples also yields a distance for the
 * time between them, using speedLastTime as the only state shared across calls. A hardware id is
 * mapped to a model name and sent as both a number and a string. Connection events carry bmDevice,
 * which the constructor sets and setSensorDevice can replace. Each method reads the listener again
 * on every use, so a listener set later takes effect from the next call.
 */
package com.dalnonix.sensors.tech.ble.devices.trainer;

import android.util.Log;

import com.dalnonix.sensors.beans.DalnonixSensorDevice;
import com.dalnonix.sensors.tech.ble.DalnonixSensorBle;

/**
 * Forwards trainer readings to the listener of dalnonixBle. Each value is tagged with 3 and a value
 * code: 1 power, 2 speed, 4 cadence, 5 distance, 6 hardware id, 7 type name, 8 firmware. Every
 * call is dropped while the listener is null.
 */
public class TrainerManagerCallbacksImpl {

    private DalnonixSensorBle dalnonixBle;
    private DalnonixSensorDevice bmDevice;
    /**
     * Wall-clock time in ms of the last accepted speed sample. A value of 0 means no sample yet,
     * so the first speed sends no distance.
     */
    private long speedLastTime = 0;


    /**
     * El trainer manager implementa las llamadas por defecto del librería.
     */
    public TrainerManagerCallbacksImpl(DalnonixSensorBle dalnonixBle, DalnonixSensorDevice bmDevice) {
        this.dalnonixBle = dalnonixBle;
        this.bmDevice = bmDevice;
    }

    /**
     * Affects only the device passed with connection and error events. Readings never use it.
     */
    public void setSensorDevice(DalnonixSensorDevice device) {
        this.bmDevice = device;
    }


    public void onTrainerPowerValueReceived(final int power) {
        if (dalnonixBle.getListener() != null) {
            dalnonixBle.getListener().onDataNumberReceived(3, 1, power);
        }
    }

    public void onTrainerSpeedValueReceived(final double speed) {

        // A negative speed is ignored and leaves speedLastTime unchanged. The next valid sample's
        // distance then spans the whole gap since the last valid one.
        if (speed > -1) {

            long time = System.currentTimeMillis();
            if (speedLastTime > 0) {
                long diff = time - speedLastTime;
                // Seconds since the previous sample. Example: speed 10000 with a 2500 ms gap
                // gives 2.5 * 10 = 25, sent as the distance for this interval only.
                double difference = diff / 1000.0;

                // This is speed per 1000 times seconds elapsed, sent as a delta and not as a
                // running total.
                double distance = difference * (speed / 1000);
                if (dalnonixBle.getListener() != null) {
                    dalnonixBle.getListener().onDataNumberReceived(3, 5, distance);
                }
            }

            // Example: speed 10000 gives 10000 * 3.6 / 1000 = 36.0, sent under code 2.
            double speedCalculed = (speed * 3.6) / 1000;
            if (dalnonixBle.getListener() != null) {
                dalnonixBle.getListener().onDataNumberReceived(3, 2, speedCalculed);
            }

            // The timestamp moves even when the listener is null, so distance is never sent for
            // time that passed without a listener.
            speedLastTime = time;
        }
    }

    public void onTrainerIdHardwareValueReceived(final int idCode) {
        Log.d("DALNONIX_SENSORS_LIB", "ID HARDWARE: " + idCode);
        // Stays empty for any id not in the switch, so an unknown trainer is reported with ""
        // under code 7.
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
            // The numeric id goes out before the name, for known and unknown ids alike.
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

    public void onTrainerCadenceValueReceived(final int cadence) {
        // Negative cadence values are dropped, so listeners see only 0 and above.
        if (cadence > -1) {
            if (dalnonixBle.getListener() != null) {
                dalnonixBle.getListener().onDataNumberReceived(3, 4, cadence);
            }
        }
    }

    /**
     * field takes the slot the other methods fill with a fixed value code.
     */
    public void onTrainerStatusValueReceived(final int field, final int status) {
        // field is passed through unchecked. Example: field 1 would reach the listener in the same
        // slot as power.
        if (dalnonixBle.getListener() != null) {
            dalnonixBle.getListener().onDataNumberReceived(3, field, status);
        }
    }


    public void onError(final String message, final int errorCode) {
        // The message is only logged. The listener gets bmDevice and the numeric code.
        Log.e("DALNONIX_SENSORS_LIB", "Error Trainer DFU:" + message + " " + errorCode);
        if (dalnonixBle.getListener() != null) {
            dalnonixBle.getListener().onDeviceConnectionError(bmDevice, errorCode);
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
