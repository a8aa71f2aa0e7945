/*
 * STAND-IN del rodillo inteligente Dalnonix (el dispositivo BLE, tipo 3 para la app), que esta
 * máquina no tiene. Anuncia el servicio 0x1818 con un nombre que contiene "Dalnonix", sirve lo que
 * lee, suscribe y escribe TrainerManager (Device Information 0x2A27/0x2A26, el servicio
 * f03eee01-... con los comandos f03ee002, la magnitud f03ee006 y el estado f03ee004, y 0x1818 con
 * 0x2A63) y funciona como un rodillo en pequeño: decodifica cada página de comando de 8 bytes, su
 * potencia sigue al objetivo ERG y su velocidad sale de la potencia contra la pendiente y los pesos.
 */
package com.dalnonix.stubs.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

/**
 * Rodillo simulado. Uso:
 * <pre>
 *   TrainerStandIn rodillo = new TrainerStandIn("D0:00:00:00:00:03");   // "Dalnonix Smart Pro", hw "24"
 *   rodillo.setRiderPower(150);  rodillo.setRiderCadence(90);            // lo que hace el ciclista
 *   rodillo.powerOn();
 * </pre>
 * Modelo (un paso por segundo): el ciclista pedalea a riderCadence y da riderPower. En modo ERG el
 * freno fija la potencia: se acerca al objetivo a {@link #ERG_RAMP_W_PER_S} W/s. En modo pendiente
 * (o resistencia básica, que cuenta como una pendiente de {@link #RESISTANCE_GRADE_PER_PERCENT}% por
 * cada 1%) la potencia es la del ciclista. La velocidad (virtual) resuelve
 * P = v·m·g·(pendiente + Crr) + ½·ρ·CdA·v³ con m = peso del usuario + peso de la bici. Resistencia 0
 * y el desbloqueo dejan el rodillo libre (llano, sin ERG); con el freno bloqueado no gira.
 * Notifica cada segundo la magnitud (potencia uint16 W, velocidad uint16 mm/s, cadencia en el
 * último byte) y el estado (bit 1: velocidad virtual).
 */
public class TrainerStandIn extends BlePeripheralStandIn {

    public static final UUID CYCLING_POWER_SERVICE = uuid16(0x1818);
    public static final UUID CP_MEASUREMENT = uuid16(0x2A63);
    public static final UUID DEVICE_INFORMATION_SERVICE = uuid16(0x180A);
    public static final UUID HARDWARE_REVISION = uuid16(0x2A27);
    public static final UUID FIRMWARE_REVISION = uuid16(0x2A26);
    public static final UUID CONFIG_SERVICE = UUID.fromString("f03eee01-4910-473c-be46-960948c2f59c");
    public static final UUID COMMAND = UUID.fromString("f03ee002-4910-473c-be46-960948c2f59c");
    public static final UUID MAGNITUDE = UUID.fromString("f03ee006-4910-473c-be46-960948c2f59c");
    public static final UUID STATUS = UUID.fromString("f03ee004-4910-473c-be46-960948c2f59c");

    /**
     * Páginas de comando (byte 0), como las llena DalnonixSensorBle: 0x30 resistencia básica
     * (byte 7 en 0,5 %), 0x31 potencia objetivo (bytes 6-7 en 0,25 W), 0x33 pendiente (bytes 5-6 en
     * 0,01 % desde -200 %, byte 7 Crr en 5e-5 o FF), 0x37 configuración del usuario (bytes 1-2 peso
     * ×100, bytes 4-5 bici ×500), 0xF0 freno (byte 7: 1 bloquea, 0 libera), 0xF1 modo DFU.
     */
    public static final int PAGE_BASIC_RESISTANCE = 0x30;
    public static final int PAGE_TARGET_POWER = 0x31;
    public static final int PAGE_TRACK_RESISTANCE = 0x33;
    public static final int PAGE_USER_CONFIGURATION = 0x37;
    public static final int PAGE_BLOCK = 0xF0;
    public static final int PAGE_DFU = 0xF1;

    /** Bits del byte de estado */
    public static final int STATUS_VIRTUAL_SPEED = 1 << 1;

    public static final double ERG_RAMP_W_PER_S = 100;
    public static final double RESISTANCE_GRADE_PER_PERCENT = 0.2;
    static final double G = 9.81;
    static final double RHO = 1.226;
    static final double CDA = 0.40;
    static final double DEFAULT_CRR = 0.004;

    public enum Mode { FREE, SLOPE, ERG, RESISTANCE }

    private final BluetoothGattCharacteristic command;
    private final BluetoothGattCharacteristic magnitude;
    private final BluetoothGattCharacteristic status;
    private final BluetoothGattCharacteristic cpMeasurement;

    // lo que hace el ciclista
    private double riderPower = 150;
    private int riderCadence = 90;

    // estado del rodillo, fijado por los comandos
    private Mode mode = Mode.FREE;
    private double slopePercent;
    private double crr = DEFAULT_CRR;
    private double ergTarget;
    private double resistancePercent;
    private double userWeightKg = 75;
    private double bikeWeightKg = 8;
    private boolean locked;
    private boolean dfuMode;
    private int commandCount;

    // lo que mide
    private double power;
    private double speed;
    private int cadence;
    private double crankRevolutions;
    private double seconds;
    private double lastCrankEventSeconds;

    public TrainerStandIn(String address) {
        this(address, "Dalnonix Smart Pro", "24", "2.1.0");
    }

    /**
     * @param hardwareRevision texto de 0x2A27; TrainerManager lo lee con Integer.decode ("24", "0x18")
     */
    public TrainerStandIn(String address, String name, String hardwareRevision, String firmwareRevision) {
        super(address, name);
        setAdvertisedServices(0x1818);

        BluetoothGattService info = newService(DEVICE_INFORMATION_SERVICE);
        newCharacteristic(info, HARDWARE_REVISION, BluetoothGattCharacteristic.PROPERTY_READ).setValue(hardwareRevision);
        newCharacteristic(info, FIRMWARE_REVISION, BluetoothGattCharacteristic.PROPERTY_READ).setValue(firmwareRevision);
        addService(info);

        BluetoothGattService config = newService(CONFIG_SERVICE);
        command = newCharacteristic(config, COMMAND, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
        magnitude = newCharacteristic(config, MAGNITUDE, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        status = newCharacteristic(config, STATUS, BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ);
        status.setValue(new byte[] {(byte) STATUS_VIRTUAL_SPEED});
        addService(config);

        BluetoothGattService cyclingPower = newService(CYCLING_POWER_SERVICE);
        cpMeasurement = newCharacteristic(cyclingPower, CP_MEASUREMENT, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        addService(cyclingPower);
    }

    // ---------------------------------------------------------------- API de las pruebas

    public void setRiderPower(double watts) {
        this.riderPower = watts;
    }

    public void setRiderCadence(int rpm) {
        this.riderCadence = rpm;
    }

    /** Freno bloqueado (como sale de fábrica o tras una orden de bloqueo): el rodillo no gira */
    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public Mode getMode() {
        return mode;
    }

    public double getSlopePercent() {
        return slopePercent;
    }

    public double getErgTarget() {
        return ergTarget;
    }

    public double getUserWeightKg() {
        return userWeightKg;
    }

    public double getBikeWeightKg() {
        return bikeWeightKg;
    }

    public boolean isLocked() {
        return locked;
    }

    /** Comandos recibidos desde que se creó */
    public int getCommandCount() {
        return commandCount;
    }

    /**
     * Velocidad de equilibrio (m/s) para una potencia, pendiente (%) y masa dadas: la raíz positiva
     * de P = v·m·g·(s/100 + Crr) + ½·ρ·CdA·v³, que es única porque el lado derecho es convexo.
     */
    public static double equilibriumSpeed(double watts, double slopePercent, double massKg, double crr) {
        double a = massKg * G * (slopePercent / 100.0 + crr);
        double b = 0.5 * RHO * CDA;
        if (watts <= 0 && a >= 0) {
            return 0;
        }
        double lo = 0;
        double hi = 40;
        for (int i = 0; i < 60; i++) {
            double v = (lo + hi) / 2;
            if (a * v + b * v * v * v - watts < 0) {
                lo = v;
            } else {
                hi = v;
            }
        }
        return (lo + hi) / 2;
    }

    // ---------------------------------------------------------------- modelo

    @Override
    protected void step(double dt) {
        seconds += dt;
        if (locked || riderCadence <= 0) {
            power = 0;
            speed = 0;
            cadence = 0;
            return;
        }
        if (mode == Mode.ERG) {
            double delta = ergTarget - power;
            double maxStep = ERG_RAMP_W_PER_S * dt;
            power += Math.max(-maxStep, Math.min(maxStep, delta));
        } else {
            power = riderPower;
        }
        double grade = mode == Mode.SLOPE ? slopePercent
                : mode == Mode.RESISTANCE ? resistancePercent * RESISTANCE_GRADE_PER_PERCENT : 0;
        speed = equilibriumSpeed(power, grade, userWeightKg + bikeWeightKg, crr);
        cadence = power > 0 ? riderCadence : 0;
        if (cadence > 0) {
            // La biela pasa por el sensor en instantes exactos: el último paso se fecha hacia atrás
            double rate = cadence / 60.0;
            double before = Math.floor(crankRevolutions);
            crankRevolutions += rate * dt;
            if (Math.floor(crankRevolutions) > before) {
                lastCrankEventSeconds = seconds - (crankRevolutions - Math.floor(crankRevolutions)) / rate;
            }
        }
    }

    @Override
    protected void sendNotifications() {
        int p = (int) Math.max(0, Math.min(0xFFFF, Math.round(power)));
        int v = (int) Math.max(0, Math.min(0xFFFF, Math.round(speed * 1000)));
        sendNotification(magnitude, new byte[] {
                (byte) p, (byte) (p >> 8), (byte) v, (byte) (v >> 8), (byte) Math.min(cadence, 0xFE)});
        sendNotification(status, status.getValue());
        // Cycling Power Measurement: flags (datos de biela), potencia, vueltas de biela y su tiempo 1/1024 s
        int revs = (int) Math.floor(crankRevolutions) & 0xFFFF;
        int time = (int) Math.round(lastCrankEventSeconds * 1024) & 0xFFFF;
        sendNotification(cpMeasurement, new byte[] {0x20, 0x00, (byte) p, (byte) (p >> 8),
                (byte) revs, (byte) (revs >> 8), (byte) time, (byte) (time >> 8)});
    }

    @Override
    protected void onWrite(BluetoothGattCharacteristic characteristic, byte[] value) {
        if (characteristic != command || value.length != 8) {
            return;
        }
        commandCount++;
        switch (value[0] & 0xFF) {
            case PAGE_BASIC_RESISTANCE:
                resistancePercent = (value[7] & 0xFF) / 2.0;
                if (resistancePercent == 0) {
                    release();
                } else {
                    mode = Mode.RESISTANCE;
                }
                break;
            case PAGE_TARGET_POWER:
                ergTarget = u16(value, 6) / 4.0;
                mode = Mode.ERG;
                break;
            case PAGE_TRACK_RESISTANCE:
                slopePercent = u16(value, 5) / 100.0 - 200.0;
                crr = (value[7] & 0xFF) == 0xFF ? DEFAULT_CRR : (value[7] & 0xFF) * 5e-5;
                mode = Mode.SLOPE;
                break;
            case PAGE_USER_CONFIGURATION:
                if (u16(value, 1) != 0xFFFF) {
                    userWeightKg = u16(value, 1) / 100.0;
                }
                if (u16(value, 4) != 0xFFFF) {
                    bikeWeightKg = u16(value, 4) / 500.0;
                }
                break;
            case PAGE_BLOCK:
                locked = value[7] != 0;
                if (!locked) {
                    release();
                }
                break;
            case PAGE_DFU:
                enterDfuMode();
                break;
            default:
                break;
        }
    }

    /** Sin ERG ni resistencia: el rodillo gira libre en llano */
    private void release() {
        mode = Mode.FREE;
        ergTarget = 0;
        resistancePercent = 0;
        slopePercent = 0;
    }

    /** En modo DFU el rodillo se reinicia en su cargador: corta el enlace y anuncia 0x0002 */
    private void enterDfuMode() {
        dfuMode = true;
        setAdvertisedServices(0x0002);
        loseLink(0x13);
    }

    private static int u16(byte[] data, int offset) {
        return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8);
    }

}
