package com.dalnonix.sensors.tech.ble.devices.hrs;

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
 * Maneja la conexion con un pulsometro BLE (Heart Rate Service).
 *
 * Descubre los servicios, activa las notificaciones de la medida de pulso (0x2A37), lee el nivel
 * de bateria (0x2A19) y se suscribe a el si lo permite. Las peticiones GATT se encadenan desde los
 * callbacks, una cada vez.
 */
public class HRSManager {

    private static final String ERROR_DISCOVERY_SERVICE = "Error on discovering services";
    private static final String ERROR_WRITE_DESCRIPTOR = "Error on writing descriptor";
    private static final String ERROR_CONNECTION_STATE_CHANGE = "Error on connection state change";

    /**
     * Servicio y caracteristicas de pulso
     */
    public final static UUID HR_SERVICE_UUID = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
    private final static UUID HR_MEASUREMENT_CHARACTERISTIC_UUID = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");

    /**
     * Servicio y caracteristica de bateria
     */
    private final static UUID BATTERY_SERVICE_UUID = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    private final static UUID BATTERY_LEVEL_CHARACTERISTIC_UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

    private final static UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private BluetoothGatt mBluetoothGatt;
    private BluetoothGattCharacteristic mHRCharacteristic, mBatteryCharacteristic;
    private Context mContext;
    private HRSManagerCallbacks mCallbacks;

    public HRSManager(Context context) {
        this.mContext = context;
    }

    public void setGattCallbacks(HRSManagerCallbacks callbacks) {
        this.mCallbacks = callbacks;
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    Log.d("DALNONIX_SENSORS_LIB", "HRS connected");
                    // Primero se avisa de la conexion y despues se descubren los servicios
                    mCallbacks.onDeviceConnected();
                    gatt.discoverServices();
                    if (gatt.getDevice().getBondState() == BluetoothDevice.BOND_BONDED) {
                        mCallbacks.onBonded();
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    Log.d("DALNONIX_SENSORS_LIB", "HRS disconnected");
                    gatt.close();
                    mCallbacks.onDeviceDisconnected();
                }
            } else {
                mCallbacks.onError(ERROR_CONNECTION_STATE_CHANGE, status);
            }
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mHRCharacteristic = null;
                mBatteryCharacteristic = null;
                for (BluetoothGattService service : gatt.getServices()) {
                    if (service.getUuid().equals(HR_SERVICE_UUID)) {
                        mHRCharacteristic = service.getCharacteristic(HR_MEASUREMENT_CHARACTERISTIC_UUID);
                    } else if (service.getUuid().equals(BATTERY_SERVICE_UUID)) {
                        mBatteryCharacteristic = service.getCharacteristic(BATTERY_LEVEL_CHARACTERISTIC_UUID);
                    }
                }
                if (mHRCharacteristic == null) {
                    // Sin servicio de pulso no se puede usar: se avisa y se desconecta
                    Log.e("DALNONIX_SENSORS_LIB", "No existe la caracteristica de pulso...");
                    mCallbacks.onDeviceNotSupported();
                    gatt.disconnect();
                    return;
                }
                // Primero las notificaciones de pulso; la bateria se pide al terminar
                if (!enableNotification(gatt, mHRCharacteristic)) {
                    readBattery(gatt);
                }
            } else {
                mCallbacks.onError(ERROR_DISCOVERY_SERVICE, status);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (descriptor.getCharacteristic().getUuid().equals(HR_MEASUREMENT_CHARACTERISTIC_UUID)) {
                    readBattery(gatt);
                }
            } else {
                mCallbacks.onError(ERROR_WRITE_DESCRIPTOR, status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (characteristic.getUuid().equals(BATTERY_LEVEL_CHARACTERISTIC_UUID)) {
                    Integer bateria = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                    if (bateria != null) {
                        mCallbacks.onHRBatteryValueReceived(bateria);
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
            if (characteristic.getUuid().equals(HR_MEASUREMENT_CHARACTERISTIC_UUID)) {
                // Flags: bit 0 a 0 pulso uint8, a 1 pulso uint16 (little-endian)
                Integer flags = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                if (flags == null) {
                    return;
                }
                int formato = (flags & 0x01) == 0 ? BluetoothGattCharacteristic.FORMAT_UINT8 : BluetoothGattCharacteristic.FORMAT_UINT16;
                Integer pulso = characteristic.getIntValue(formato, 1);
                if (pulso != null) {
                    mCallbacks.onHRValueReceived(pulso);
                }
            } else if (characteristic.getUuid().equals(BATTERY_LEVEL_CHARACTERISTIC_UUID)) {
                Integer bateria = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                if (bateria != null) {
                    mCallbacks.onHRBatteryValueReceived(bateria);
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
     * Pide el nivel de bateria si el dispositivo lo tiene
     */
    private void readBattery(BluetoothGatt gatt) {
        if (mBatteryCharacteristic != null
                && (mBatteryCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) != 0) {
            if (!gatt.readCharacteristic(mBatteryCharacteristic)) {
                Log.e("DALNONIX_SENSORS_LIB", "NO SE HA PODIDO PEDIR LA BATERIA DEL PULSOMETRO");
            }
        }
    }

    public void connect(final BluetoothDevice bluetoothDevice) {
        Log.d("DALNONIX_SENSORS_LIB", "Connecting to HRS...");
        if (bluetoothDevice == null) {
            if (mCallbacks != null) mCallbacks.onError("Dispositivo no disponible", 1);
            return;
        }
        // Se cierra la conexion anterior si la hubiera
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        if (Build.VERSION.SDK_INT < 21) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mBluetoothGatt = bluetoothDevice.connectGatt(mContext, false, mGattCallback);
                }
            });
        } else if (Build.VERSION.SDK_INT < 23) {
            mBluetoothGatt = bluetoothDevice.connectGatt(mContext, false, mGattCallback);
        } else {
            mBluetoothGatt = bluetoothDevice.connectGatt(mContext, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
        }
    }

    /**
     * Desconecta el pulsometro; onDeviceDisconnected llega en el callback GATT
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
