/*
 * Opens a GATT connection to a trainer and relays its connection lifecycle to
 * TrainerManagerCallbacksImplDFU. Build it with newInstance and set callbacks with
 * setGattCallbacks before connect, because disconnect and every GATT event call them directly.
 * connect picks the connectGatt form by API level. Events then arrive in mGattCallback: a
 * successful connect starts service discovery and reports connected, and a disconnect closes the
 * client and reports disconnected. disconnect runs later on the main thread, can first clear the
 * device's GATT cache, and reports disconnected itself when there is no client to disconnect.
 * Service discovery only logs which known services the trainer offers.
 */
package com.dalnonix.sensors.tech.ble.devices.trainer_dfu;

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

import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;

public class TrainerManagerDFU {

    /**
     * Set by connect and read by disconnect and the callback. It stays null until connectGatt has
     * returned.
     */
    private BluetoothGatt mBluetoothGatt;
    private Context mContext;
    /**
     * Must be set before connect, since GATT events and the disconnect paths call it directly.
     */
    private TrainerManagerCallbacksImplDFU mCallbacks;

    private static final String ERROR_DISCOVERY_SERVICE = "Error on discovering services";
    private static final String ERROR_CONNECTION_STATE_CHANGE = "Error on connection state change";

    //UUIDs para conexión del trainer BLE Genéricos
    public static final UUID GENERIC_ACCESS_SERVICE_ID = UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");
    /**
     * These service IDs are only compared in onServicesDiscovered, to log what the trainer
     * exposes.
     */
    public static final UUID GENERIC_ATTRIBUTE_SERVICE_ID = UUID.fromString("00001801-0000-1000-8000-00805f9b34fb");

    //Service DFU Custom
    public static final UUID DFU_DALNONIX_TRAINER_SERVICE = UUID.fromString("00000002-0000-1000-8000-00805f9b34fb");
    //Servicio DFU del Trainer
    public static final UUID DFU_TRAINER_SERVICE_ID = UUID.fromString("00001530-1212-efde-1523-785feabcd123");
    //Servicio Secure DFU del Trainer
    public static final UUID DFU_SECURE_TRAINER_SERVICE_ID = UUID.fromString("0000FE59-1212-efde-1523-785feabcd123");

    public static synchronized TrainerManagerDFU newInstance(final Context context) {
        final TrainerManagerDFU manager = new TrainerManagerDFU();
        manager.mContext = context;
        return manager;
    }

    public void setGattCallbacks(final TrainerManagerCallbacksImplDFU callbacks) {
        mCallbacks = callbacks;
    }

    public void connect(final BluetoothDevice device) {
        Log.d("DALNONIX_SENSORS_LIB", "Connecting to Trainer...");

        // Before Lollipop, connectGatt is posted to the main looper. mBluetoothGatt stays null
        // until that runs, so an early disconnect would take the no-client path.
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            final Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (device != null) {
                        // autoConnect false makes this a direct connection attempt rather than a
                        // wait for the device to appear.
                        mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);
                    }
                }
            });
        }else if( Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);
        }else{
            // From API 23 the four-argument overload forces the LE transport.
            mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
        }

    }

    public void disconnect(final boolean forceRefreshCache) {

        // The work is posted, so disconnect returns before anything is refreshed or disconnected.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {

                try {
                    // The cache is refreshed while the client still exists. A failure is only
                    // printed, and the disconnect still goes ahead.
                    if (forceRefreshCache)
                        refreshDeviceCache();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                try {

                    //Explicitly disconnect the GATT client
                    if (mBluetoothGatt != null) {
                        // The outcome arrives later in onConnectionStateChange, which closes the
                        // client and reports the disconnection.
                        mBluetoothGatt.disconnect();

                    } else {
                        // With no client there is no state change to wait for, so the listener is
                        // told at once.
                        mCallbacks.onDeviceDisconnected();
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                    // The listener still hears of a disconnection when the disconnect call throws.
                    mCallbacks.onDeviceDisconnected();
                }

            }
        });
    }

    private boolean refreshDeviceCache() {
        try {
            final BluetoothGatt gatt = mBluetoothGatt;
            if (gatt != null) {
                // refresh is not part of the public BluetoothGatt API, so it is found by
                // reflection. Any failure is logged and yields false.
                final Method refreshMethod = gatt.getClass().getMethod("refresh");
                if (refreshMethod != null) {
                    // Returns whatever the refresh call reports, unboxed from the reflective
                    // result.
                    return (boolean) refreshMethod.invoke(gatt);
                }
            }
        } catch (Exception ex) {
            Log.e("DALNONIX_SENSORS_LIB", "An exception occured while refreshing device");
        }
        return false;
    }

    /**
     * BluetoothGatt callbacks object.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    Log.d("DALNONIX_SENSORS_LIB", "Trainer connected");
                    // Discovery is started before connected is reported. Its results come back
                    // through onServicesDiscovered.
                    mBluetoothGatt.discoverServices();
                    mCallbacks.onDeviceConnected();

                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    Log.d("DALNONIX_SENSORS_LIB", "Trainer disconnected");
                    // The client is closed before the listener is told, so its resources are
                    // released even if the callback throws.
                    mBluetoothGatt.close();
                    mCallbacks.onDeviceDisconnected();
                }
            } else {
                // A non-success status closes the client and is reported as an error, whatever
                // newState is.
                gatt.close();
                // The GATT status is passed on as the error code.
                mCallbacks.onError(ERROR_CONNECTION_STATE_CHANGE, status);
            }
        }

        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.v("DALNONIX_SENSORS_LIB", "Services Trainer Discovered...");
                List<BluetoothGattService> gattServices = gatt.getServices();
                // The loop only logs matches. No characteristic is read or subscribed to here.
                for (BluetoothGattService gattService : gattServices) {

                    if (gattService.getUuid().equals(GENERIC_ACCESS_SERVICE_ID)) {
                        Log.v("DALNONIX_SENSORS_LIB", "Recibido servicio de configuracion del trainer DFU...");

                    }else if (gattService.getUuid().equals(GENERIC_ATTRIBUTE_SERVICE_ID)) {
                        Log.v("DALNONIX_SENSORS_LIB", "Recibido servicio de informacion del trainer DFU...");

                    }else if (gattService.getUuid().equals(DFU_TRAINER_SERVICE_ID)) {
                        Log.v("DALNONIX_SENSORS_LIB", "OJO: El dispositivo tiene habilitado el servicio DFU");

                    }else if (gattService.getUuid().equals(DFU_SECURE_TRAINER_SERVICE_ID)) {
                        Log.v("DALNONIX_SENSORS_LIB", "OJO: El dispositivo tiene habilitado el servicio SECURE DFU");
                    }



                }
            } else {
                // A failed discovery is reported as an error carrying the discovery status.
                mCallbacks.onError(ERROR_DISCOVERY_SERVICE, status);
            }
        }

        // Read results are only logged, and no value is passed to the callbacks.
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.v("DALNONIX_SENSORS_LIB", "Se lee la característica en modo DFU: " + characteristic.getUuid().toString());
            }else{
                Log.e("DALNONIX_SENSORS_LIB", "Error al leera la caracteristica: " + characteristic.getUuid());
            }
        }

        // Notifications and descriptor writes arrive here and produce no effect.
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

        }

        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {


        }
    };
}
