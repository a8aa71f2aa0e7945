/*
 * STAND-IN de un periférico BLE real (la radio del otro extremo), para las pruebas en Robolectric.
 * Esta máquina no tiene radio ni dispositivos Bluetooth: esta base, montada sobre las sombras de
 * Bluetooth de Robolectric, hace de dispositivo remoto. Anuncia sus servicios a los escaneos activos,
 * acepta la conexión GATT que abre la app, sirve su tabla GATT (lecturas, escrituras y escrituras
 * de CCCD) y envía notificaciones llamando al BluetoothGattCallback de la app. Las subclases dicen
 * qué dispositivo concreto simulan (rodillo, pulsómetro, sensor de velocidad y cadencia).
 */
package com.dalnonix.stubs.ble;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Base de los periféricos simulados. Uso desde una prueba o el programa de arranque:
 * <pre>
 *   XxxStandIn d = new XxxStandIn("AA:BB:CC:00:00:01");
 *   d.powerOn();                       // anuncia ya y luego una vez por segundo
 *   ... la app escanea y conecta ...
 *   shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));   // un "tick": un segundo simulado
 * </pre>
 * Todo corre en el looper principal: cada segundo (Handler) se avanza el modelo del dispositivo y,
 * si está conectado, se notifican las características suscritas; si no, se anuncia. Las respuestas
 * GATT a la app (conexión, servicios, lecturas, escrituras) llegan por el looper, como en Android,
 * nunca dentro de la llamada que las pide. Con el looper en pausa todo es determinista.
 */
public abstract class BlePeripheralStandIn {

    /** Descriptor de configuración del cliente (CCCD) */
    public static final UUID CCCD = uuid16(0x2902);
    /** Estado GATT de un enlace perdido (supervisión agotada), como lo da Android */
    public static final int STATUS_LINK_LOST = 8;
    /** Estado GATT de un error de conexión genérico (el 133 de Android) */
    public static final int STATUS_CONNECTION_ERROR = 133;
    /** Periodo de anuncios y notificaciones */
    public static final long PERIOD_MS = 1000;
    /** Lo que tarda en aceptar la conexión */
    static final long CONNECT_DELAY_MS = 50;
    /** Lo que espera Android antes de dar por fallida una conexión a un dispositivo que no está */
    static final long CONNECT_TIMEOUT_MS = 30000;

    private final BluetoothDevice device;
    private final String name;
    private final List<BluetoothGattService> services = new ArrayList<>();
    private int[] advertisedServices = new int[0];
    private final Handler handler = new Handler(Looper.getMainLooper());

    private boolean powered;
    private boolean connected;
    private int failNextConnection;
    private int failNextRead;
    private BluetoothGatt gatt;
    private Relay relay;
    /** Características con notificaciones activas en la conexión actual */
    private final Set<BluetoothGattCharacteristic> subscribed = new HashSet<>();

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick();
            if (powered) {
                handler.postDelayed(this, PERIOD_MS);
            }
        }
    };

    protected BlePeripheralStandIn(String address, String name) {
        this.name = name;
        this.device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        // Cada connectGatt de la app sobre este dispositivo pasa por aquí
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
    }

    // ---------------------------------------------------------------- API de las pruebas

    /** Enciende el dispositivo: anuncia ya y arranca el ciclo de un segundo */
    public void powerOn() {
        if (powered) {
            return;
        }
        powered = true;
        advertise();
        handler.postDelayed(loop, PERIOD_MS);
    }

    /** Apaga el dispositivo: deja de anunciar y, si estaba conectado, el enlace se pierde */
    public void powerOff() {
        powered = false;
        handler.removeCallbacks(loop);
        if (connected) {
            dropLink(STATUS_LINK_LOST);
        }
    }

    /** El enlace se pierde (p. ej. fuera de alcance) con el estado dado; sigue encendido y anunciando */
    public void loseLink(int status) {
        if (connected) {
            dropLink(status);
        }
    }

    /** La siguiente conexión que intente la app falla con este estado GATT (p. ej. 133) */
    public void failNextConnection(int status) {
        this.failNextConnection = status;
    }

    /** La siguiente lectura de una característica responde con este estado GATT (p. ej. 137) */
    public void failNextRead(int status) {
        this.failNextRead = status;
    }

    private int readStatus(int status) {
        int fallo = failNextRead;
        failNextRead = 0;
        return fallo != 0 ? fallo : status;
    }

    /**
     * Un segundo simulado: avanza el modelo y notifica (conectado) o anuncia (libre). Lo llama el
     * ciclo del Handler; una prueba que no encienda el dispositivo puede llamarlo a mano.
     */
    public void tick() {
        step(PERIOD_MS / 1000.0);
        if (connected) {
            sendNotifications();
        } else if (powered) {
            advertise();
        }
    }

    /**
     * Entrega un anuncio a cada escaneo activo (BluetoothLeScanner y startLeScan), como hace la
     * radio con cada paquete recibido. Sin adaptador encendido nadie lo oye.
     */
    public void advertise() {
        BluetoothManager bluetoothManager = (BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;
        if (adapter == null || !adapter.isEnabled()) {
            return;
        }
        byte[] advData = advertisingData();
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advData), -60,
                SystemClock.elapsedRealtimeNanos());
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner != null) {
            for (ScanCallback callback : shadowOf(scanner).getScanCallbacks()) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            callback.onLeScan(device, -60, advData);
        }
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getAddress() {
        return device.getAddress();
    }

    public String getName() {
        return name;
    }

    public boolean isConnected() {
        return connected;
    }

    // ---------------------------------------------------------------- para las subclases

    /** Avanza el modelo del dispositivo los segundos dados */
    protected abstract void step(double seconds);

    /** Envía las notificaciones de un periodo (solo llegan las suscritas) */
    protected abstract void sendNotifications();

    /** La app ha escrito en una característica (value es lo escrito) */
    protected void onWrite(BluetoothGattCharacteristic characteristic, byte[] value) {
    }

    protected void onConnected() {
    }

    protected void onDisconnected() {
    }

    /** Fija la lista de servicios de 16 bits del anuncio */
    protected void setAdvertisedServices(int... uuid16) {
        this.advertisedServices = uuid16.clone();
    }

    protected void addService(BluetoothGattService service) {
        services.add(service);
    }

    /** Notifica un valor si la característica está suscrita y hay conexión */
    protected boolean sendNotification(BluetoothGattCharacteristic characteristic, byte[] value) {
        if (!connected || !subscribed.contains(characteristic)) {
            return false;
        }
        characteristic.setValue(value);
        // Desde API 33 Android llama a esta firma; la de la clase base pasa a la antigua
        relay.app.onCharacteristicChanged(gatt, characteristic, value.clone());
        return true;
    }

    protected static UUID uuid16(int shortId) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", shortId));
    }

    protected static BluetoothGattService newService(UUID uuid) {
        return new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    }

    /** Crea una característica en el servicio; si notifica o indica lleva su CCCD */
    protected static BluetoothGattCharacteristic newCharacteristic(BluetoothGattService service, UUID uuid, int properties) {
        int permissions = 0;
        if ((properties & BluetoothGattCharacteristic.PROPERTY_READ) != 0) {
            permissions |= BluetoothGattCharacteristic.PERMISSION_READ;
        }
        if ((properties & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
            permissions |= BluetoothGattCharacteristic.PERMISSION_WRITE;
        }
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties, permissions);
        if ((properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
            BluetoothGattDescriptor cccd = new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
            cccd.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            characteristic.addDescriptor(cccd);
        }
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    // ---------------------------------------------------------------- radio

    /** Datos de anuncio: flags, lista completa de servicios de 16 bits y nombre */
    private byte[] advertisingData() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(0x01);
        out.write(0x06); // LE General Discoverable, sin BR/EDR
        if (advertisedServices.length > 0) {
            out.write(1 + 2 * advertisedServices.length);
            out.write(0x03);
            for (int id : advertisedServices) {
                out.write(id & 0xFF);
                out.write((id >> 8) & 0xFF);
            }
        }
        byte[] nameBytes = name != null ? name.getBytes(StandardCharsets.UTF_8) : new byte[0];
        int room = 31 - out.size() - 2;
        if (nameBytes.length > 0 && room > 0) {
            boolean complete = nameBytes.length <= room;
            int length = Math.min(nameBytes.length, room);
            out.write(1 + length);
            out.write(complete ? 0x09 : 0x08);
            out.write(nameBytes, 0, length);
        }
        // Como la radio, el registro sale relleno de ceros hasta 31 bytes
        return Arrays.copyOf(out.toByteArray(), 31);
    }

    /** La app abre un BluetoothGatt sobre este dispositivo */
    private void onNewGattConnection(final BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadowGatt = shadowOf(newGatt);
        final Relay newRelay = new Relay(newGatt, shadowGatt.getGattCallback());
        shadowGatt.setGattCallback(newRelay);
        for (BluetoothGattService service : services) {
            shadowGatt.addDiscoverableService(service);
            for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                if (c.getDescriptor(CCCD) != null) {
                    shadowGatt.allowCharacteristicNotification(c);
                }
            }
        }
        if (!powered) {
            // No hay nadie al otro lado: Android acaba dando el error de conexión
            handler.postDelayed(() -> newRelay.onConnectionStateChange(newGatt, STATUS_CONNECTION_ERROR,
                    BluetoothProfile.STATE_DISCONNECTED), CONNECT_TIMEOUT_MS);
            return;
        }
        handler.postDelayed(() -> accept(newGatt, newRelay), CONNECT_DELAY_MS);
    }

    private void accept(BluetoothGatt newGatt, Relay newRelay) {
        if (failNextConnection != 0) {
            int status = failNextConnection;
            failNextConnection = 0;
            newRelay.onConnectionStateChange(newGatt, status, BluetoothProfile.STATE_DISCONNECTED);
            return;
        }
        if (connected) {
            // Un solo central a la vez: el enlace anterior se corta
            dropLink(STATUS_LINK_LOST);
        }
        gatt = newGatt;
        relay = newRelay;
        subscribed.clear();
        for (BluetoothGattService service : services) {
            for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                BluetoothGattDescriptor cccd = c.getDescriptor(CCCD);
                if (cccd != null) {
                    cccd.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                }
            }
        }
        connected = true;
        onConnected();
        // Marca la conexión en la sombra y llama a onConnectionStateChange(SUCCESS, CONNECTED)
        shadowOf(newGatt).notifyConnection(device.getAddress());
    }

    /** Corte iniciado por el periférico: la app recibe STATE_DISCONNECTED con ese estado */
    private void dropLink(int status) {
        BluetoothGatt lost = gatt;
        Relay lostRelay = relay;
        connected = false;
        subscribed.clear();
        onDisconnected();
        // La sombra también deja de estar conectada, sin llamar a la app con un estado de éxito
        ShadowBluetoothGatt shadowGatt = shadowOf(lost);
        shadowGatt.setGattCallback(null);
        shadowGatt.notifyDisconnection(device.getAddress());
        shadowGatt.setGattCallback(lostRelay);
        lostRelay.onConnectionStateChange(lost, status, BluetoothProfile.STATE_DISCONNECTED);
    }

    /**
     * Se pone entre la sombra del BluetoothGatt y el callback de la app: ve cada operación que
     * llega al periférico en el momento en que ocurre y entrega la respuesta a la app por el looper.
     */
    private final class Relay extends BluetoothGattCallback {
        final BluetoothGatt owner;
        final BluetoothGattCallback app;

        Relay(BluetoothGatt owner, BluetoothGattCallback app) {
            this.owner = owner;
            this.app = app;
        }

        private boolean current() {
            return connected && owner == gatt;
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt g, final int status, final int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED && current()) {
                // Desconexión pedida por la app
                connected = false;
                subscribed.clear();
                onDisconnected();
            }
            handler.post(() -> app.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt g, final int status) {
            handler.post(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onCharacteristicRead(final BluetoothGatt g, final BluetoothGattCharacteristic c, final byte[] value, final int status) {
            final byte[] read = value != null ? value.clone() : null;
            final int estado = readStatus(status);
            handler.post(() -> {
                c.setValue(read);
                app.onCharacteristicRead(g, c, read, estado);
            });
        }

        @Override
        public void onCharacteristicRead(final BluetoothGatt g, final BluetoothGattCharacteristic c, final int status) {
            final byte[] read = c.getValue() != null ? c.getValue().clone() : null;
            final int estado = readStatus(status);
            handler.post(() -> {
                c.setValue(read);
                app.onCharacteristicRead(g, c, estado);
            });
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt g, final BluetoothGattCharacteristic c, final int status) {
            byte[] value = c.getValue() != null ? c.getValue().clone() : new byte[0];
            if (current()) {
                onWrite(c, value);
            }
            handler.post(() -> app.onCharacteristicWrite(g, c, status));
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt g, final BluetoothGattDescriptor d, final int status) {
            byte[] value = d.getValue();
            if (current() && CCCD.equals(d.getUuid())) {
                if (value != null && value.length > 0 && (value[0] & 0x03) != 0) {
                    subscribed.add(d.getCharacteristic());
                } else {
                    subscribed.remove(d.getCharacteristic());
                }
            }
            handler.post(() -> app.onDescriptorWrite(g, d, status));
        }
    }
}
