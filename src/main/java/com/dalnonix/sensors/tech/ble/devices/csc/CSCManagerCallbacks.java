/*
 * Turns wheel and crank revolution readings, plus connection, battery and error events, into calls
 * on the listener held by the DalnonixSensorBle. Readings go with the current wall-clock time and
 * an event time in seconds to the speed/distance and cadence calculators, and results above -1 are
 * forwarded. Every callback does nothing while no listener is set.
 */
package com.dalnonix.sensors.tech.ble.devices.csc;

import android.util.Log;

import com.dalnonix.sensors.beans.DalnonixSensorDevice;
import com.dalnonix.sensors.tech.ble.DalnonixSensorBle;
import com.dalnonix.sensors.utils.UtilCalculatorCadence;
import com.dalnonix.sensors.utils.UtilCalculatorSpeedDistance;

public class CSCManagerCallbacks {
    private DalnonixSensorBle dalnonixBle;
    /**
     * Device passed to the connection, disconnection and error callbacks.
     */
    private DalnonixSensorDevice bmDevice;

    public CSCManagerCallbacks(DalnonixSensorBle dalnonixBle, DalnonixSensorDevice dalnonixSensorDevice) {
        super();
        this.dalnonixBle = dalnonixBle;
        this.bmDevice = dalnonixSensorDevice;
        // Clears cadence calculator state before this instance forwards any crank readings.
        UtilCalculatorCadence.reset();
    }

    /**
     * Later device events report this device instead of the one given to the constructor.
     */
    public void setSensorDevice(DalnonixSensorDevice dalnonixSensorDevice) {
        this.bmDevice = dalnonixSensorDevice;
    }

    /**
     * Distance and speed are read back from the calculator after one update call, not returned by
     * it.
     */
    public void onWheelMeasurementReceived(final int wheelRevolutions, final int timeWheelRevolutions) {
        //calculate distance and speed (event time is in 1/1024 s ticks)
        UtilCalculatorSpeedDistance.calculateSpeedDistance(System.currentTimeMillis(), ((float) timeWheelRevolutions) / 1024.0F, wheelRevolutions);

        //Distance
        double distance = UtilCalculatorSpeedDistance.getDistance();
        // A value of -1 or less is never forwarded.
        if (distance > -1 && dalnonixBle.getListener() != null) {
            dalnonixBle.getListener().onDataNumberReceived(6, 5, distance);
        }

        //Speed
        double speed = UtilCalculatorSpeedDistance.getSpeed();
        if (speed > -1 && dalnonixBle.getListener() != null) {
            dalnonixBle.getListener().onDataNumberReceived(6, 2, speed);
        }
    }

    public void onCrankMeasurementReceived(final int crankRevolutions, final int timeCrankRev) {
        // The event time is converted from 1/1024 s ticks, so 3072 ticks becomes 3.0 s.
        double cadence = UtilCalculatorCadence.calculateCadence(System.currentTimeMillis(), ((float) timeCrankRev) / 1024.0F, crankRevolutions);
        if (cadence > -1 && dalnonixBle.getListener() != null) {
            dalnonixBle.getListener().onDataNumberReceived(6, 4, cadence);
        }
    }

    public void onDeviceConnected() {
        if (dalnonixBle.getListener() != null) {
            dalnonixBle.getListener().onDeviceConnected(bmDevice);
        }
    }

    public void onDeviceDisconnected() {
        if (dalnonixBle.getListener() != null) {
            dalnonixBle.getListener().onDeviceDisconnected(bmDevice);
        }
    }

    public void onBatteryValueReceived(int batteryLevel) {
        if (dalnonixBle.getListener() != null) {
            dalnonixBle.getListener().onDataNumberReceived(6, 15, batteryLevel);
        }
    }

    public void onError(String message, int errorCode) {
        // The message is only logged; the listener receives just the error code.
        Log.d("DALNONIX_SENSORS_LIB", "Error CSC:" + message);
        if (dalnonixBle.getListener() != null) {
            dalnonixBle.getListener().onDeviceConnectionError(bmDevice, errorCode);
        }
    }

    public void onDeviceNotSupported() {
        if (dalnonixBle.getListener() != null) {
            // Unsupported devices are reported as a connection error with code 0.
            dalnonixBle.getListener().onDeviceConnectionError(bmDevice, 0);
        }
    }
}
