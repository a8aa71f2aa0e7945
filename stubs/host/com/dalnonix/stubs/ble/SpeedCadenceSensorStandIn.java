/*
 * STAND-IN de un sensor BLE de velocidad y cadencia (tipo 6 para la app), que esta máquina no
 * tiene. Anuncia el servicio Cycling Speed and Cadence 0x1816, sirve 0x2A5B (vueltas acumuladas de
 * rueda con su tiempo de evento en 1/1024 s y vueltas acumuladas de biela con el suyo, con los
 * flags de ambos), 0x2A5C (funciones) y la batería 0x180F/0x2A19, y hace girar rueda y biela a
 * la velocidad y cadencia que se le fijan.
 */
package com.dalnonix.stubs.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.util.UUID;

/**
 * Sensor de velocidad y cadencia simulado. Uso:
 * <pre>
 *   SpeedCadenceSensorStandIn csc = new SpeedCadenceSensorStandIn("C0:00:00:00:00:06");
 *   csc.setSpeedKmh(36);  csc.setCadenceRpm(90);   // rueda de 2,096 m por defecto
 *   csc.powerOn();
 * </pre>
 * La rueda y la biela giran de forma continua; cada notificación lleva las vueltas completas y el
 * instante exacto (1/1024 s, con desbordes de 16 bits en el tiempo y de 32/16 bits en las vueltas)
 * de la última vuelta completada, como un sensor de imán real.
 */
public class SpeedCadenceSensorStandIn extends BlePeripheralStandIn {

    public static final UUID CSC_SERVICE = uuid16(0x1816);
    public static final UUID CSC_MEASUREMENT = uuid16(0x2A5B);
    public static final UUID CSC_FEATURE = uuid16(0x2A5C);
    public static final UUID BATTERY_SERVICE = uuid16(0x180F);
    public static final UUID BATTERY_LEVEL = uuid16(0x2A19);

    public static final double DEFAULT_WHEEL_CIRCUMFERENCE_M = 2.096;

    private final BluetoothGattCharacteristic measurement;
    private final BluetoothGattCharacteristic battery;

    private double speedMs;
    private double cadenceRpm;

    private double seconds;
    private double wheelRevolutions;
    private double lastWheelEventSeconds;
    private double crankRevolutions;
    private double lastCrankEventSeconds;

    public SpeedCadenceSensorStandIn(String address) {
        this(address, "CSC Sensor");
    }

    public SpeedCadenceSensorStandIn(String address, String name) {
        super(address, name);
        setAdvertisedServices(0x1816);

        BluetoothGattService csc = newService(CSC_SERVICE);
        measurement = newCharacteristic(csc, CSC_MEASUREMENT, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        BluetoothGattCharacteristic feature = newCharacteristic(csc, CSC_FEATURE, BluetoothGattCharacteristic.PROPERTY_READ);
        feature.setValue(new byte[] {0x03, 0x00}); // datos de rueda y de biela
        addService(csc);

        BluetoothGattService bas = newService(BATTERY_SERVICE);
        battery = newCharacteristic(bas, BATTERY_LEVEL,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        battery.setValue(new byte[] {100});
        addService(bas);
    }

    public void setSpeedKmh(double kmh) {
        this.speedMs = kmh / 3.6;
    }

    public void setCadenceRpm(double rpm) {
        this.cadenceRpm = rpm;
    }

    /** Nivel de batería (%); se notifica si la app se suscribió */
    public void setBatteryLevel(int percent) {
        battery.setValue(new byte[] {(byte) percent});
        sendNotification(battery, battery.getValue());
    }

    /** Vueltas completas de rueda desde que se creó */
    public long getWheelRevolutions() {
        return (long) Math.floor(wheelRevolutions);
    }

    @Override
    protected void step(double dt) {
        seconds += dt;
        double wheelRate = speedMs / DEFAULT_WHEEL_CIRCUMFERENCE_M;
        if (wheelRate > 0) {
            double before = wheelRevolutions;
            wheelRevolutions += wheelRate * dt;
            if (Math.floor(wheelRevolutions) > Math.floor(before)) {
                lastWheelEventSeconds = lastEvent(wheelRevolutions, wheelRate);
            }
        }
        double crankRate = cadenceRpm / 60.0;
        if (crankRate > 0) {
            double before = crankRevolutions;
            crankRevolutions += crankRate * dt;
            if (Math.floor(crankRevolutions) > Math.floor(before)) {
                lastCrankEventSeconds = lastEvent(crankRevolutions, crankRate);
            }
        }
    }

    /** Instante de la última vuelta completa: la fracción girada desde entonces, hacia atrás */
    private double lastEvent(double revolutions, double rate) {
        return seconds - (revolutions - Math.floor(revolutions)) / rate;
    }

    @Override
    protected void sendNotifications() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // flags: bit 0 datos de rueda, bit 1 datos de biela; este sensor manda los dos
        out.write(0x03);
        long wheelRevs = (long) Math.floor(wheelRevolutions) & 0xFFFFFFFFL;
        int wheelTime = (int) Math.round(lastWheelEventSeconds * 1024) & 0xFFFF;
        for (int i = 0; i < 4; i++) {
            out.write((int) (wheelRevs >> (8 * i)) & 0xFF);
        }
        out.write(wheelTime & 0xFF);
        out.write((wheelTime >> 8) & 0xFF);
        int crankRevs = (int) Math.floor(crankRevolutions) & 0xFFFF;
        int crankTime = (int) Math.round(lastCrankEventSeconds * 1024) & 0xFFFF;
        out.write(crankRevs & 0xFF);
        out.write((crankRevs >> 8) & 0xFF);
        out.write(crankTime & 0xFF);
        out.write((crankTime >> 8) & 0xFF);
        sendNotification(measurement, out.toByteArray());
    }
}
