package com.dalnonix.sensors.tech.ble.devices;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.UUID;

/**
 * Base comun de los sensores BLE estandar (pulsometro, velocidad y cadencia).
 *
 * Descubre los servicios, activa las notificaciones de la caracteristica de medida, lee el nivel
 * de bateria (0x2A19) y se suscribe a el si lo permite. Las peticiones GATT se encadenan desde los
 * callbacks, una cada vez. Cada sensor indica sus UUIDs, interpreta su medida y pasa los avisos a
 * sus callbacks.
 *
 * @param <C> callbacks del sensor
 */
public abstract class SensorGattManager<C> {

    private static final String ERROR_DISCOVERY_SERVICE = "Error on discovering services";
    private static final String ERROR_WRITE_DESCRIPTOR = "Error on writing descriptor";
    private static final String ERROR_CONNECTION_STATE_CHANGE = "Error on connection state change";

    /**
     * Servicio y caracteristica de bateria
     */
    private final static UUID BATTERY_SERVICE_UUID = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    private final static UUID BATTERY_LEVEL_CHARACTERISTIC_UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

    private final static UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private BluetoothGatt mBluetoothGatt;
    private BluetoothGattCharacteristic mMeasurementCharacteristic, mBatteryCharacteristic;
    private Context mContext;
    protected C mCallbacks;

    /**
     * Nombre del sensor en las trazas (HRS, CSC)
     */
    private final String mNombre;

    protected SensorGattManager(Context context, String nombre) {
        this.mContext = context;
        this.mNombre = nombre;
    }

    /**
     * Servicio que identifica al sensor
     */
    protected abstract UUID getServiceUuid();

    /**
     * Caracteristica de medida (notifica) dentro del servicio
     */
    protected abstract UUID getMeasurementCharacteristicUuid();

    /**
     * Interpreta una notificacion de la caracteristica de medida
     */
    protected abstract void onMeasurementReceived(BluetoothGattCharacteristic characteristic);

    protected abstract void notifyDeviceConnected();

    protected abstract void notifyDeviceDisconnected();

    protected abstract void notifyError(String message, int errorCode);

    protected abstract void notifyDeviceNotSupported();

    protected abstract void notifyBatteryValue(int batteryLevel);

    /**
     * Se llama tras pedir el descubrimiento de servicios; por defecto no se comprueba el enlace
     */
    protected void checkBonded(BluetoothDevice device) {
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    Log.d("DALNONIX_SENSORS_LIB", mNombre + " connected");
                    // Primero se avisa de la conexion y despues se descubren los servicios
                    notifyDeviceConnected();
                    gatt.discoverServices();
                    checkBonded(gatt.getDevice());
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    Log.d("DALNONIX_SENSORS_LIB", mNombre + " disconnected");
                    gatt.close();
                    notifyDeviceDisconnected();
                }
            } else {
                gatt.close();
                notifyError(ERROR_CONNECTION_STATE_CHANGE, status);
            }
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mMeasurementCharacteristic = null;
                mBatteryCharacteristic = null;
                for (BluetoothGattService service : gatt.getServices()) {
                    if (service.getUuid().equals(getServiceUuid())) {
                        mMeasurementCharacteristic = service.getCharacteristic(getMeasurementCharacteristicUuid());
                    } else if (service.getUuid().equals(BATTERY_SERVICE_UUID)) {
                        mBatteryCharacteristic = service.getCharacteristic(BATTERY_LEVEL_CHARACTERISTIC_UUID);
                    }
                }
                if (mMeasurementCharacteristic == null) {
                    // Sin el servicio del sensor no se puede usar: se avisa y se desconecta
                    Log.e("DALNONIX_SENSORS_LIB", "No existe la caracteristica de medida " + mNombre + "...");
                    notifyDeviceNotSupported();
                    gatt.disconnect();
                    return;
                }
                // Primero las notificaciones de la medida; la bateria se pide al terminar
                if (!enableNotification(gatt, mMeasurementCharacteristic)) {
                    readBattery(gatt);
                }
            } else {
                notifyError(ERROR_DISCOVERY_SERVICE, status);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (descriptor.getCharacteristic().getUuid().equals(getMeasurementCharacteristicUuid())) {
                    readBattery(gatt);
                }
            } else {
                notifyError(ERROR_WRITE_DESCRIPTOR, status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (characteristic.getUuid().equals(BATTERY_LEVEL_CHARACTERISTIC_UUID)) {
                    Integer bateria = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                    if (bateria != null) {
                        notifyBatteryValue(bateria);
                    }
                    // Si la bateria notifica nos suscribimos tambien
                    if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                        enableNotification(gatt, characteristic);
                    }
                }
            } else {
                Log.e("DALNONIX_SENSORS_LIB", "Error al leer la caracteristica: " + characteristic.getUuid());
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (characteristic.getUuid().equals(getMeasurementCharacteristicUuid())) {
                onMeasurementReceived(characteristic);
            } else if (characteristic.getUuid().equals(BATTERY_LEVEL_CHARACTERISTIC_UUID)) {
                Integer bateria = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                if (bateria != null) {
                    notifyBatteryValue(bateria);
                }
            }
        }
    };

    /**
     * Activa las notificaciones escribiendo 01 00 en el CCCD
     * @return true si se ha lanzado la escritura
     */
    private boolean enableNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        gatt.setCharacteristicNotification(characteristic, true);
        BluetoothGattDescriptor clientConfig = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (clientConfig == null) {
            return false;
        }
        clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        return gatt.writeDescriptor(clientConfig);
    }

    /**
     * Pide el nivel de bateria si el sensor lo tiene
     */
    private void readBattery(BluetoothGatt gatt) {
        if (mBatteryCharacteristic != null
                && (mBatteryCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) != 0) {
            if (!gatt.readCharacteristic(mBatteryCharacteristic)) {
                Log.e("DALNONIX_SENSORS_LIB", "NO SE HA PODIDO PEDIR LA BATERIA DEL SENSOR " + mNombre);
            }
        }
    }

    public void connect(final BluetoothDevice bluetoothDevice) {
        Log.d("DALNONIX_SENSORS_LIB", "Connecting to " + mNombre + "...");
        if (bluetoothDevice == null) {
            if (mCallbacks != null) notifyError("Dispositivo no disponible", 1);
            return;
        }
        // Se cierra la conexion anterior si la hubiera
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mBluetoothGatt = bluetoothDevice.connectGatt(mContext, false, mGattCallback);
                }
            });
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            mBluetoothGatt = bluetoothDevice.connectGatt(mContext, false, mGattCallback);
        } else {
            mBluetoothGatt = bluetoothDevice.connectGatt(mContext, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
        }
    }

    /**
     * Desconecta el sensor; onDeviceDisconnected llega en el callback GATT
     */
    public void disconnect() {
        if (mBluetoothGatt != null) {
            try {
                mBluetoothGatt.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
