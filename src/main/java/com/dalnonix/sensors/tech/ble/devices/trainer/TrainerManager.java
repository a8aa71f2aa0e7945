/*
 * Manages one Bluetooth LE GATT connection to an indoor trainer and turns its notifications into
 * power, speed, cadence and status callbacks. connect() opens a client bound to mGattCallback. On
 * connection, mGattCallback discovers services and caches the characteristics it finds. It then
 * chains the setup: hardware info read, firmware info read, enabling data notifications through
 * readCharacteristicsTrainner, and finally enabling status notifications. Each step is started
 * from the completion callback of the one before, so only one GATT request is pending at a time.
 * setGattCallbacks must run before connect, and the characteristic fields, tipoTrainer and
 * firmwareVersion are shared between the public methods and the callbacks.
 */
package com.dalnonix.sensors.tech.ble.devices.trainer;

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

import com.dalnonix.sensors.utils.UtilCalculatorCadencePower;
import com.dalnonix.sensors.utils.UtilCalculatorSpeedDistancePower;
import com.dalnonix.sensors.utils.UtilSensors;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

/**
 * Instances come from newInstance, which sets only the context. Each connect call replaces
 * mBluetoothGatt, so one manager drives one client at a time.
 */
public class TrainerManager {

    /**
     * These messages go to mCallbacks.onError together with the GATT status code that failed.
     */
    private static final String ERROR_DISCOVERY_SERVICE = "Error on discovering services";
    private static final String ERROR_WRITE_DESCRIPTOR = "Error on writing descriptor";
    private static final String ERROR_READ_CHARACTERISTIC ="Error on reading characteristic";
    private static final String ERROR_CONNECTION_STATE_CHANGE = "Error on connection state change";

    /**
     * Bluetooth Service UUIDs - Trainer
     */
    public final static UUID TRAINER_SERVICE_ID = UUID.fromString("00001818-0000-1000-8000-00805f9b34fb");
    /**
     * onServicesDiscovered matches discovered services against these ids. A service that matches
     * none of them is ignored, and the DFU service is only logged.
     */
    public final static UUID INFO_TRAINER_SERVICE_ID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public final static UUID CONFIG_TRAINER_SERVICE_ID = UUID.fromString("f03eee01-4910-473c-be46-960948c2f59c");
    public final static UUID DFU_TRAINER_SERVICE_ID = UUID.fromString("00001530-1212-efde-1523-785feabcd123");

    /**
     * Bluetooth Characteristic UUIDs trainer
     */
    private final static UUID MAGNITUDE_CHARACTERISTIC_UUID = UUID.fromString("f03ee006-4910-473c-be46-960948c2f59c");
    /**
     * All three belong to CONFIG_TRAINER_SERVICE_ID: writeCharacteristic writes the config
     * characteristic, while the magnitude and status characteristics are notification sources.
     */
    private final static UUID CONFIG_CHARACTERISTIC_UUID = UUID.fromString("f03ee002-4910-473c-be46-960948c2f59c");
    private final static UUID STATUS_CHARACTERISTIC_UUID = UUID.fromString("f03ee004-4910-473c-be46-960948c2f59c");

    /**
     * Bluetooth Characteristic UUIDs trainer standard
     */
    private final static UUID CYCLING_POWER_MEASUREMENT_CHARACTERISTIC_UUID = UUID.fromString("00002a63-0000-1000-8000-00805f9b34fb");

    /**
     * Bluetooth Characteristic UUIDs trainer info
     */
    private final static UUID INFO_FIRMWARE_TRAINER_CHARACTERISTIC_UUID = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    private final static UUID INFO_HARDWARE_TRAINER_CHARACTERISTIC_UUID = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");

    /**
     * This is the Client Characteristic Configuration descriptor. Writing ENABLE or
     * DISABLE_NOTIFICATION_VALUE to it tells the peripheral to start or stop sending
     * notifications; setCharacteristicNotification alone only changes local delivery.
     */
    public static String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

    /**
     * Bluetooth Gatt mBluetoothGatt
     */
    private BluetoothGatt mBluetoothGatt;

    /**
     * Characteristic objects
     */
    private BluetoothGattCharacteristic mTrainerCharacteristic, mConfigCharacteristic, mHardwareTrainerCharacteristic,
            mFirmwareTrainerCharacteristic, mStatusCharacteristic, mCyclingPowerCharacteristic;

    /**
     * Application Context
     */
    private Context mContext;

    /**
     * Callbacks object
     */
    private TrainerManagerCallbacksImpl mCallbacks;

    /**
     * tipoTrainer stays -1 until a hardware string has been parsed, and firmwareVersion stays null
     * until the firmware read succeeds. Nothing here resets them on disconnect.
     */
    private int tipoTrainer = -1;
    private String firmwareVersion = null;

    /**
     * Each call builds a separate manager, so the synchronized keyword does not yield a shared
     * instance. The stored context is later passed to connectGatt.
     */
    public static synchronized TrainerManager newInstance(Context context) {
        TrainerManager trainerManager = new TrainerManager();
        trainerManager.mContext = context;
        return trainerManager;
    }

    /**
     * The listener set here is used by every GATT callback and by disconnect. Only connect
     * tolerates it being null.
     */
    public void setGattCallbacks(TrainerManagerCallbacksImpl callbacks) {
        this.mCallbacks = callbacks;
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
            // mCallbacks must be set before connect(): every branch here calls it without a null
            // check. A non-success status closes the client and reports an error;
            // onDeviceDisconnected is not called.
            if ( status == BluetoothGatt.GATT_SUCCESS ) {
                // Discovery is requested before onDeviceConnected, so the listener hears of the
                // connection while discovery is still in progress.
                if ( newState == BluetoothProfile.STATE_CONNECTED ) {
                    // Connection Success
                    Log.d("DALNONIX_SENSORS_LIB","Trainer connected");
                    mBluetoothGatt.discoverServices();
                    mCallbacks.onDeviceConnected();

                } else if ( newState == BluetoothProfile.STATE_DISCONNECTED ) {
                    Log.d("DALNONIX_SENSORS_LIB","Trainer disconnected");
                    // Disconnected
                    mBluetoothGatt.close();
                    mCallbacks.onDeviceDisconnected();
                }
            } else {
                // Any non-success status closes the client passed in, whatever the new state is.
                gatt.close();
                mCallbacks.onError(ERROR_CONNECTION_STATE_CHANGE, status);
            }
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            if ( status == BluetoothGatt.GATT_SUCCESS ) {
                // Services Discovered Successful
                Log.v("DALNONIX_SENSORS_LIB","Services Trainer Discovered...");
                // All the supported services and their respected characteristics will be received here
                for ( BluetoothGattService service : gatt.getServices() ) {
                    if ( service.getUuid().equals(TRAINER_SERVICE_ID) ) {
                        mCyclingPowerCharacteristic = service.getCharacteristic(CYCLING_POWER_MEASUREMENT_CHARACTERISTIC_UUID);
                        // Both static calculators are reset whenever the standard power service is
                        // seen, ahead of any measurement from this connection.
                        UtilCalculatorCadencePower.reset();
                        UtilCalculatorSpeedDistancePower.reset();
                    } else if ( service.getUuid().equals(CONFIG_TRAINER_SERVICE_ID) ) {
                        mConfigCharacteristic = service.getCharacteristic(CONFIG_CHARACTERISTIC_UUID);
                        mTrainerCharacteristic = service.getCharacteristic(MAGNITUDE_CHARACTERISTIC_UUID);
                        mStatusCharacteristic = service.getCharacteristic(STATUS_CHARACTERISTIC_UUID);
                    } else if ( service.getUuid().equals(INFO_TRAINER_SERVICE_ID) ) {
                        mHardwareTrainerCharacteristic = service.getCharacteristic(INFO_HARDWARE_TRAINER_CHARACTERISTIC_UUID);
                        mFirmwareTrainerCharacteristic = service.getCharacteristic(INFO_FIRMWARE_TRAINER_CHARACTERISTIC_UUID);
                    } else if ( service.getUuid().equals(DFU_TRAINER_SERVICE_ID) ) {
                        Log.v("DALNONIX_SENSORS_LIB","OJO: El dispositivo tiene habilitado el servicio DFU");
                    }
                }
                /* Trainer UUID's has been assigned */
                /* Lets use this client to communicate */
                if (mHardwareTrainerCharacteristic != null) {
                    Log.v("DALNONIX_SENSORS_LIB","Se pide la informacion del dispositivo");
                    if (!mBluetoothGatt.readCharacteristic(mHardwareTrainerCharacteristic)) {
                        Log.e("DALNONIX_SENSORS_LIB","NO SE HA PODIDO PEDIR LA INFO DEL DISPOSITIVO");
                        readCharacteristicsTrainner();
                    } else {
                        Log.v("DALNONIX_SENSORS_LIB","Información de rodillo solicitada ");
                        // leemos la versión del firmware
                    }
                } else {
                    Log.e("DALNONIX_SENSORS_LIB","No existe característica de información de hardware...");
                    readCharacteristicsTrainner();
                }
                // These checks only log. Discovery still counts as finished, and no error callback
                // fires.
                if (mCyclingPowerCharacteristic == null && mTrainerCharacteristic == null) {
                    Log.e("DALNONIX_SENSORS_LIB", "No existen caracteristicas de actividad del trainer...");
                }
                if (mStatusCharacteristic == null) {
                    Log.e("DALNONIX_SENSORS_LIB","No existe la característica status...");
                }
            } else {
                // A failed discovery reports the error but leaves the connection open.
                mCallbacks.onError(ERROR_DISCOVERY_SERVICE, status);
            }
        }

        @Override
        public void onCharacteristicRead(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if ( status == BluetoothGatt.GATT_SUCCESS ) {
                    /*This gets the response from Trainer regarding Hardware Version and Firmware Version.*/
                if ( characteristic.getUuid().equals(INFO_HARDWARE_TRAINER_CHARACTERISTIC_UUID) ) {
                    try {
                        // Integer.decode accepts decimal, a 0x or # hex prefix and a leading-zero
                        // octal form. For example, "0x1A" gives 26 and "12" gives 12. A
                        // non-numeric string throws, leaving tipoTrainer unchanged and skipping
                        // the callback.
                        final String hardwareID = characteristic.getStringValue(0);
                        tipoTrainer = Integer.decode(hardwareID);
                        mCallbacks.onTrainerIdHardwareValueReceived(tipoTrainer);
                    } catch (Exception e) {
                        // A parse failure only prints the trace. The finally block still moves the
                        // chain on to the firmware read.
                        e.printStackTrace();
                    } finally {
                        //leemos la versión del firmware
                        if (mFirmwareTrainerCharacteristic != null) {
                            Log.v("DALNONIX_SENSORS_LIB", "Se pide la la version de firmware del dispositivo");
                            if (!mBluetoothGatt.readCharacteristic(mFirmwareTrainerCharacteristic)) {
                                Log.e("DALNONIX_SENSORS_LIB", "NO SE HA PODIDO PEDIR EL FIRMWARE DEL DISPOSITIVO");
                                readCharacteristicsTrainner();
                            } else {
                                Log.v("DALNONIX_SENSORS_LIB","Información del firmware del rodillo solicitado");
                            }
                        } else {
                            Log.e("DALNONIX_SENSORS_LIB","No hay característica de informacion del firmware");
                            readCharacteristicsTrainner();
                        }
                    }
                } else if ( characteristic.getUuid().equals(INFO_FIRMWARE_TRAINER_CHARACTERISTIC_UUID) ) {
                    // The firmware string is passed on unparsed. This branch always ends the info
                    // reads by enabling notifications.
                    firmwareVersion = characteristic.getStringValue(0);
                    mCallbacks.onTrainerFirmwareValueReceived(firmwareVersion);
                    readCharacteristicsTrainner();
                } else {
                    // Unknown data;
                    Log.e("DALNONIX_SENSORS_LIB","Caracteristica leida no pedida: "+characteristic.getUuid());
                }
            } else {
                // A failed read does not retry, and no onError callback fires for it.
                Log.e("DALNONIX_SENSORS_LIB","Error al leer la caracteristica: "+characteristic.getUuid());
                // Without the info the setup goes on to the notifications.
                readCharacteristicsTrainner();
            }
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            // Characteristic notification
            if ( characteristic.getUuid().toString().equals(MAGNITUDE_CHARACTERISTIC_UUID.toString()) ) {
                short power,speed;
                byte cadence;

                ByteBuffer buffer = ByteBuffer.wrap(characteristic.getValue());
                buffer.order(ByteOrder.LITTLE_ENDIAN);
                power = buffer.getShort();
                speed = buffer.getShort();
                cadence = buffer.get(buffer.limit() - 1);

                // The masks read both shorts as unsigned, 0 to 65535. For example, a raw short of
                // -1 becomes 65535.
                int powValue = power & 0xffff;
                int speedValue = speed & 0xffff;
                int cadValue = cadence & 0xff;
                // A cadence byte of 0xFF is reported as -1 rather than 255.
                if (cadValue == 0xFF) cadValue = -1;
                // Each notification fires three callbacks, in the order cadence, power, speed.
                mCallbacks.onTrainerCadenceValueReceived(cadValue);
                mCallbacks.onTrainerPowerValueReceived(powValue);
                mCallbacks.onTrainerSpeedValueReceived(speedValue);

            } else if (characteristic.getUuid().toString().equals(CYCLING_POWER_MEASUREMENT_CHARACTERISTIC_UUID.toString())) {

                Log.d("DALNONIX_SENSORS_LIB",UtilSensors.toHexString(characteristic.getValue()));

                // This follows the standard Cycling Power Measurement layout: a uint16 flags field
                // at offset 0 and instantaneous power at offset 2.
                int power =characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 2);

                mCallbacks.onTrainerPowerValueReceived(power);

                int posicion = 2;
                int flagsField = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, posicion - 2);
                // The offset of the next field is built from the flags. It starts at 4, after
                // flags and power. Flag bit 0 adds the 1-byte pedal power balance (offset 5), and
                // bit 2 adds 2 bytes of accumulated torque. For example, flags 0x31 put wheel data
                // at 5-10 and crank data at 11-14.
                if ((flagsField & 0x01) == 0x01)
                    posicion = 5;
                else
                    posicion = 4;
                if ((flagsField & 0x04) == 0x04)
                    posicion += 2;
                if ((flagsField & 0x10) == 0x10) {
                    Log.v("DALNONIX_SENSORS_LIB", "Wheel Revolution Data Present");
                    // Wheel data is a uint32 cumulative revolution count followed by a uint16
                    // last-event time. The time is divided by 1024 before it goes to the
                    // calculator.
                    int wheelRevolutionDataAcumulative = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, posicion);
                    posicion += 4;
                    int wheelRevolutionDataLastEvent = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, posicion);
                    Log.v("DALNONIX_SENSORS_LIB", "Acum : " + wheelRevolutionDataAcumulative + " LastEvent : " + wheelRevolutionDataLastEvent);

                    // Calculo de Velocidad
                    UtilCalculatorSpeedDistancePower.calculateSpeedDistance(System.currentTimeMillis(),
                            (float) wheelRevolutionDataLastEvent / 1024, wheelRevolutionDataAcumulative);
                    // conversion de km/h a m/s
                    double speedMs = UtilCalculatorSpeedDistancePower.getSpeed()/3.6;
                    // The speed from the calculator is divided by 3.6 and multiplied by 1000. For
                    // example, 36 km/h becomes 10 m/s and is reported as 10000.
                    mCallbacks.onTrainerSpeedValueReceived(speedMs*1000);
                    // Moving the offset past the last-event time places it on the crank data when
                    // flag 0x20 is also set.
                    posicion += 2;
                }
                if ((flagsField & 0x20) == 0x20) {
                    // Crank data is a uint16 cumulative count followed by a uint16 last-event
                    // time. The cast to int truncates the result, so 89.7 rpm is reported as 89.
                    int crankRevolutionDataAcumulative = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, posicion);
                    posicion += 2;
                    int crankRevolutionDataLastEvent = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, posicion);
                    double rpm = UtilCalculatorCadencePower.calculateCadence(System.currentTimeMillis(), (float) crankRevolutionDataLastEvent / 1024, crankRevolutionDataAcumulative);
                    mCallbacks.onTrainerCadenceValueReceived((int) rpm);
                }

            } else {
                // Every notification that is neither magnitude nor power measurement lands here,
                // and only its first byte is read. For example, status 0x05 reports 1 for ids 9
                // and 11 and 0 for the rest. Bits 6 and 7 are ignored.
                byte status = characteristic.getValue()[0];
                Log.v("DALNONIX_SENSORS_LIB","Se recibe el status: "+Integer.toBinaryString(status));
                // Bits 0 to 5 are reported under ids 9 to 14, each as 0 or 1.
                mCallbacks.onTrainerStatusValueReceived(9,(status >> 0) & 1);
                mCallbacks.onTrainerStatusValueReceived(10,(status >> 1) & 1);
                mCallbacks.onTrainerStatusValueReceived(11,(status >> 2) & 1);
                mCallbacks.onTrainerStatusValueReceived(12,(status >> 3) & 1);
                mCallbacks.onTrainerStatusValueReceived(13,(status >> 4) & 1);
                mCallbacks.onTrainerStatusValueReceived(14,(status >> 5) & 1);
                // Se avisa de los cambios en el estado del rodillo
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if ( status == BluetoothGatt.GATT_SUCCESS ) {
                // Status notifications are enabled only after the magnitude descriptor write
                // completes, which keeps one descriptor write pending at a time. When the standard
                // power characteristic is used instead, status notifications are never enabled.
                if ( descriptor.getCharacteristic().getUuid().equals(MAGNITUDE_CHARACTERISTIC_UUID) ) {
                    // Status All
                    if(mStatusCharacteristic != null){
                        mBluetoothGatt.setCharacteristicNotification(mStatusCharacteristic, true);
                        BluetoothGattDescriptor clientConfig = mStatusCharacteristic.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
                        if (clientConfig != null) {
                            clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            mBluetoothGatt.writeDescriptor(clientConfig);
                        }
                    }
                }
            } else {
                // This also catches failures of the disable writes issued by
                // removeCharacteristicsTrainner.
                mCallbacks.onError(ERROR_WRITE_DESCRIPTOR, status);
            }
        }
    };

    /**
     * Reads nothing; this enables notifications on exactly one data source. The proprietary
     * magnitude characteristic is preferred, and the standard power measurement is used only when
     * magnitude is missing. The descriptor write completes in onDescriptorWrite.
     */
    private void readCharacteristicsTrainner(){
        if (mTrainerCharacteristic != null) {
            // Trainer All
            mBluetoothGatt.setCharacteristicNotification(mTrainerCharacteristic, true);
            BluetoothGattDescriptor clientConfig = mTrainerCharacteristic.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
            if (clientConfig != null) {
                clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                mBluetoothGatt.writeDescriptor(clientConfig);
            }
        } else if (mCyclingPowerCharacteristic != null) {
            // Cycling Power
            mBluetoothGatt.setCharacteristicNotification(mCyclingPowerCharacteristic, true);
            BluetoothGattDescriptor clientConfig = mCyclingPowerCharacteristic.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
            if (clientConfig != null) {
                clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                mBluetoothGatt.writeDescriptor(clientConfig);
            }
        }
    }


    /**
     * Mirrors readCharacteristicsTrainner with DISABLE_NOTIFICATION_VALUE, and also turns off
     * status notifications. Up to two descriptor writes are issued back to back here.
     */
    private void removeCharacteristicsTrainner(){
        if (mTrainerCharacteristic != null) {
            // Trainer All
            mBluetoothGatt.setCharacteristicNotification(mTrainerCharacteristic, false);
            BluetoothGattDescriptor clientConfig = mTrainerCharacteristic.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
            if (clientConfig != null) {
                clientConfig.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                mBluetoothGatt.writeDescriptor(clientConfig);
            }
        } else if (mCyclingPowerCharacteristic != null) {
            // Cycling Power
            mBluetoothGatt.setCharacteristicNotification(mCyclingPowerCharacteristic, false);
            BluetoothGattDescriptor clientConfig = mCyclingPowerCharacteristic.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
            if (clientConfig != null) {
                clientConfig.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                mBluetoothGatt.writeDescriptor(clientConfig);
            }
        }

        if(mStatusCharacteristic != null){
            mBluetoothGatt.setCharacteristicNotification(mStatusCharacteristic, false);
            BluetoothGattDescriptor clientConfig = mStatusCharacteristic.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
            if (clientConfig != null) {
                clientConfig.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                mBluetoothGatt.writeDescriptor(clientConfig);
            }
        }

    }

    /**
     * autoConnect is false, so a direct connection is attempted. A null device reports error code
     * 1, but only when callbacks are set.
     */
    public void connect(final BluetoothDevice bluetoothDevice) {
        Log.d("DALNONIX_SENSORS_LIB","Connecting to Trainer...");
        if(bluetoothDevice == null){
            if(mCallbacks != null) mCallbacks.onError("Dispositivo no disponible",1);
            return;
        }
        // Below API 21 the connectGatt call is posted to the main looper. mBluetoothGatt is
        // therefore assigned after connect returns, not during it.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mBluetoothGatt = bluetoothDevice.connectGatt(mContext, false, mGattCallback);
                }
            });
        } else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            mBluetoothGatt = bluetoothDevice.connectGatt(mContext, false, mGattCallback);
        } else {
            // TRANSPORT_LE forces an LE connection on dual-mode devices. The overload exists
            // only from API 23.
            mBluetoothGatt = bluetoothDevice.connectGatt(mContext, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
        }

    }

    /**
     * All work is posted to the main looper. With an open client, onDeviceDisconnected arrives
     * later from onConnectionStateChange, which also closes the client. Without a client, or when
     * an exception occurs, it is reported right away.
     */
    public void disconnect(final boolean forceRefreshCache){
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try{
                    // The cache refresh runs before notifications are disabled. Its failures are
                    // caught so the disconnect still proceeds.
                    if(forceRefreshCache) refreshDeviceCache();
                }catch (Exception e){
                    e.printStackTrace();
                }

                try{
                    if(mBluetoothGatt != null) {
                        removeCharacteristicsTrainner();
                        mBluetoothGatt.disconnect();
                    }
                    else mCallbacks.onDeviceDisconnected();
                }catch (Exception e){
                    e.printStackTrace();
                    mCallbacks.onDeviceDisconnected();
                }
            }
        });
    }

    /**
     * Writes the Configuration to Trainer program State.
     * @param cmd          Trainer program command.
     * @param needResponse Is response needed.
     */
    public void writeCharacteristic(final String cmd, final boolean needResponse) {
        // This does nothing before discovery has found the config characteristic. The write's
        // outcome is not reported, because onCharacteristicWrite is not overridden.
        if (mConfigCharacteristic == null) {
            return;
        }
        // WRITE_TYPE_DEFAULT asks the peripheral to acknowledge the write, while
        // WRITE_TYPE_NO_RESPONSE does not.
        int writeType = needResponse ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
        try {
            mConfigCharacteristic.setWriteType(writeType);
            // cmd is a hex string, so "0A1F" is sent as the two bytes 0x0A and 0x1F. An odd-length
            // string throws inside fromHexString, and the catch below swallows it.
            mConfigCharacteristic.setValue(fromHexString(cmd));
            if ( mBluetoothGatt != null ) {
                mBluetoothGatt.writeCharacteristic(mConfigCharacteristic);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Each pair of characters becomes one byte, high digit first, and case does not matter. For
     * example, "A5" gives 10<<4 = 160 plus 5, which is 165 and stored as the byte 0xA5. An odd
     * length throws StringIndexOutOfBoundsException.
     */
    private static byte[] fromHexString(String hex) {
        int hexLength = hex.length();
        byte[] data = new byte[hexLength / 2];
        for (int stringIndex = 0, byteIndex = 0; stringIndex < hexLength; stringIndex += 2, byteIndex++) {
            int msb = Character.digit(hex.charAt(stringIndex), 16) << 4;
            int lsb = Character.digit(hex.charAt(stringIndex + 1), 16);
            data[byteIndex] = (byte)(msb + lsb);
        }
        return data;
    }

    // Calls the hidden BluetoothGatt.refresh() via reflection to clear the cached services
    private boolean refreshDeviceCache() {
        try {
            // A null mBluetoothGatt or a missing method throws, and the catch below turns that
            // into false.
            Method refreshMethod = mBluetoothGatt.getClass().getMethod("refresh");
            if (refreshMethod != null) {
                // invoke returns a Boolean, which is unboxed here.
                return (boolean) refreshMethod.invoke(mBluetoothGatt);
            }
        } catch (Exception e) {
            Log.e("DALNONIX_SENSORS_LIB", "An exception occured while refreshing device");
        }
        return false;
    }

    // obtenemos el tipo de trainer
    public int getTipoTrainer() { return tipoTrainer;}

    // obtenemos la versión del prog del fw del rodillo
    public String getFirmwareVersion() { return firmwareVersion; }
}
