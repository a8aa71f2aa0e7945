/*
 * STAND-IN de un pulsómetro BLE (banda de pecho, tipo 2 para la app), que esta máquina no tiene.
 * Anuncia el servicio Heart Rate 0x180D, sirve 0x2A37 (flags y pulso en uint8 o uint16 según sus
 * flags), 0x2A38 (posición: pecho) y la batería 0x180F/0x2A19, y
 * notifica cada segundo un pulso que se mueve alrededor del valor fijado.
 */
package com.dalnonix.stubs.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.util.UUID;

/**
 * Pulsómetro simulado. Uso:
 * <pre>
 *   HeartRateMonitorStandIn hrm = new HeartRateMonitorStandIn("C0:00:00:00:00:02");  // "HRM Pecho"
 *   hrm.setHeartRate(142);  hrm.setBatteryLevel(87);
 *   hrm.powerOn();
 * </pre>
 * El pulso notificado sigue el ciclo +0, +1, 0, -1 alrededor del valor fijado (determinista).
 */
public class HeartRateMonitorStandIn extends BlePeripheralStandIn {

    public static final UUID HEART_RATE_SERVICE = uuid16(0x180D);
    public static final UUID HEART_RATE_MEASUREMENT = uuid16(0x2A37);
    public static final UUID BODY_SENSOR_LOCATION = uuid16(0x2A38);
    public static final UUID BATTERY_SERVICE = uuid16(0x180F);
    public static final UUID BATTERY_LEVEL = uuid16(0x2A19);

    /** Variación del pulso en cada segundo, alrededor del valor fijado */
    static final int[] VARIATION = {0, 1, 0, -1};

    private final BluetoothGattCharacteristic measurement;
    private final BluetoothGattCharacteristic battery;

    private int heartRate = 70;
    private boolean uint16Format;
    private int second;
    private int currentHeartRate;

    public HeartRateMonitorStandIn(String address) {
        this(address, "HRM Pecho");
    }

    public HeartRateMonitorStandIn(String address, String name) {
        super(address, name);
        setAdvertisedServices(0x180D, 0x180F);

        BluetoothGattService hrs = newService(HEART_RATE_SERVICE);
        measurement = newCharacteristic(hrs, HEART_RATE_MEASUREMENT, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        BluetoothGattCharacteristic location = newCharacteristic(hrs, BODY_SENSOR_LOCATION, BluetoothGattCharacteristic.PROPERTY_READ);
        location.setValue(new byte[] {1}); // pecho
        addService(hrs);

        BluetoothGattService bas = newService(BATTERY_SERVICE);
        battery = newCharacteristic(bas, BATTERY_LEVEL,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        battery.setValue(new byte[] {100});
        addService(bas);
        currentHeartRate = heartRate;
    }

    /** Pulso alrededor del cual se mueve lo notificado, bpm */
    public void setHeartRate(int bpm) {
        this.heartRate = bpm;
    }

    /** Flags bit 0: pulso en uint16 (si no, uint8) */
    public void setUint16Format(boolean uint16) {
        this.uint16Format = uint16;
    }

    /** Nivel de batería (%); se notifica si la app se suscribió */
    public void setBatteryLevel(int percent) {
        battery.setValue(new byte[] {(byte) percent});
        sendNotification(battery, battery.getValue());
    }

    @Override
    protected void step(double seconds) {
        second += (int) Math.round(seconds);
        currentHeartRate = heartRate + VARIATION[second % VARIATION.length];
    }

    @Override
    protected void sendNotifications() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // bits 1-2: contacto con la piel soportado y detectado
        int flags = 0x06 | (uint16Format ? 0x01 : 0);
        out.write(flags);
        out.write(currentHeartRate & 0xFF);
        if (uint16Format) {
            out.write((currentHeartRate >> 8) & 0xFF);
        }
        sendNotification(measurement, out.toByteArray());
    }
}
