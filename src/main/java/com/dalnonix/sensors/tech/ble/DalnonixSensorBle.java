package com.dalnonix.sensors.tech.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.dalnonix.sensors.beans.DalnonixSensorDevice;
import com.dalnonix.sensors.tech.DalnonixSensorInterface;
import com.dalnonix.sensors.tech.ble.devices.csc.CSCManager;
import com.dalnonix.sensors.tech.ble.devices.csc.CSCManagerCallbacks;
import com.dalnonix.sensors.tech.ble.devices.hrs.HRSManager;
import com.dalnonix.sensors.tech.ble.devices.hrs.HRSManagerCallbacks;
import com.dalnonix.sensors.tech.ble.devices.trainer.TrainerManager;
import com.dalnonix.sensors.tech.ble.devices.trainer.TrainerManagerCallbacksImpl;
import com.dalnonix.sensors.tech.ble.devices.trainer_dfu.TrainerManagerCallbacksImplDFU;
import com.dalnonix.sensors.tech.ble.devices.trainer_dfu.TrainerManagerDFU;
import com.dalnonix.sensors.utils.UtilSensors;

/**
 * Clase que se encarga de manejar todo el interfaz de los sensores por BLE.
 * 
 * Controla la busqueda, conexion y desconexion.
 */
public abstract class DalnonixSensorBle implements DalnonixSensorInterface{

	//Referencia al listener
	protected DalnoNixSensorsEventListener mListener;

	//controla si estamos o no en el proceso de escaner
	protected boolean isScanningDevices = false;

	//El contexto del activity
	protected Context mContext;

	//El bluetooth adapter es el encargado de manejar el bluetooth
	protected BluetoothAdapter mBluetoothAdapter;

	//Manager de cadencia y velocidad para conectarse a los sensores
	private CSCManager mCscManager;
	private CSCManagerCallbacks mCscManagerCallbacks;

	//Manager de ritmo cardíaco para conectarse a los sensores
	private HRSManager mHrsManager;
	private HRSManagerCallbacks mHrsManagerCallbacks;

	//Manager del trainer para conectarse al sensores, en este caso el custom trainer
	private TrainerManager mTrainerManager;
	private TrainerManagerCallbacksImpl mTrainerManagerCallbacks;
	private TrainerManager mPowerManager;
	private TrainerManagerCallbacksImpl mPowerManagerCallbacks;
	private TrainerManagerDFU mTrainerManagerDFU;
	private TrainerManagerCallbacksImplDFU mTrainerDFUManagerCallbacks;

	protected DalnonixSensorBle(Context context){
		this.mContext = context;
	}

	/**
	 * Devuelve una instancia
	 * @param context
	 * @return
     */
	public static DalnonixSensorInterface newInstance(Context context){
		DalnonixSensorBle wrapper = null;

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			wrapper = new DalnonixSensorBleWrapperKitKat(context);
		}else{
			wrapper = new DalnonixSensorBleWrapperLollypop(context);
		}

		wrapper.init();

		return wrapper;
	}

	/**
	 * Destruye el contexto del bkoolsensor
	 */
	public void destroy(){
		if(mCscManager!=null){
			mCscManager.disconnect();
			mCscManager = null;
		}
		if(mHrsManager!=null){
			mHrsManager.disconnect();
			mHrsManager = null;
		}
		if(mTrainerManager!=null){
			mTrainerManager.disconnect(false);
			mTrainerManager = null;
		}
		if(mPowerManager!=null){
			mPowerManager.disconnect(false);
			mPowerManager = null;
		}
		if(mTrainerManagerDFU!=null){
			mTrainerManagerDFU.disconnect(false);
			mTrainerManagerDFU = null;
		}
		stopScanDevices();
	}

	/**
	 * Conecta el dispositivo detectado
	 * @param dalnonixSensorDevice
	 */
	public void connectDevice(final DalnonixSensorDevice dalnonixSensorDevice) {

		switch(dalnonixSensorDevice.getType()){

			//sensores CSC
			case 1:
				mCscManagerCallbacks.setSensorDevice(dalnonixSensorDevice);
				mCscManager.connect((BluetoothDevice)dalnonixSensorDevice.getDispositivo());
				break;

			//HRS
			case 2:
				mHrsManagerCallbacks.setSensorDevice(dalnonixSensorDevice);
				mHrsManager.connect((BluetoothDevice)dalnonixSensorDevice.getDispositivo());
				break;

			//trainer dalnonix
			case 3:
				mTrainerManagerCallbacks.setSensorDevice(dalnonixSensorDevice);
				mTrainerManager.connect((BluetoothDevice)dalnonixSensorDevice.getDispositivo());
				break;

			//trainer de terceros
			case 5:
				mPowerManagerCallbacks.setSensorDevice(dalnonixSensorDevice);
				mPowerManager.connect((BluetoothDevice)dalnonixSensorDevice.getDispositivo());
				break;

			//sensores CSC
			case 6:
				mCscManagerCallbacks.setSensorDevice(dalnonixSensorDevice);
				mCscManager.connect((BluetoothDevice)dalnonixSensorDevice.getDispositivo());
				break;

			//trainer en modo DFU
			case 7:
			case 8:
				mTrainerDFUManagerCallbacks.setSensorDevice(dalnonixSensorDevice);
				mTrainerManagerDFU.connect((BluetoothDevice)dalnonixSensorDevice.getDispositivo());
				break;

		}

	}

	/**
	 * Desconecta el dispositivo del bkoolsensorBle
	 * @param dalnonixSensorDevice
	 * @param clearProfile
	 */
	public void disconnectDevice(final DalnonixSensorDevice dalnonixSensorDevice, final boolean clearProfile) {

		switch(dalnonixSensorDevice.getType()){

			case 1:
				mCscManager.disconnect();
				break;

			case 2:
				mHrsManager.disconnect();
				break;

			case 3:
				mTrainerManager.disconnect(clearProfile);
				break;

			case 5:
				mPowerManager.disconnect(clearProfile);
				break;

			case 6:
				mCscManager.disconnect();
				break;

			case 7:
			case 8:
				mTrainerManagerDFU.disconnect(clearProfile);
				break;

		}

		if(mListener!=null){
			mListener.onDeviceDisconnected(dalnonixSensorDevice);
		}

	}

	
	@Override
	public int getSensorType(){
		return 1;
	}

	public abstract void startScanDevices(long waitPeriod);

	public abstract void stopScanDevices();

	@Override
	public boolean isSearching(){
		return this.isScanningDevices;
	}

	/**
	 * Establece la variable de si se esta escaneando el BTLE
	 * @param scanningDevices
     */
	public void setScanningDevices(boolean scanningDevices) {
		this.isScanningDevices = scanningDevices;
	}

	/**
	 * Establece el listener para el manejador del bkoolsensor
	 * @param dalnonixSensorsEventListener
     */
	public void setListener(DalnoNixSensorsEventListener dalnonixSensorsEventListener){
		this.mListener = dalnonixSensorsEventListener;
	}

	/**
	 * devuelve el listener del bkoolsensor
	 * @return
     */
	public DalnoNixSensorsEventListener getListener(){
		return this.mListener;
	}

	/**
	 * devuelve el ID de hardware en el caso de los custom trainer
	 * @param device
	 * @return
     */
	public int getIdHardware(final DalnonixSensorDevice device) {

		if(mTrainerManager == null){
			return -1;
		}

		return mTrainerManager.getTipoTrainer();
	}

	/**
	 * Devuelve la version del firmware en el caso de los custom trainer
	 * @param device
	 * @return
     */
	public String getFirmwareVersion(DalnonixSensorDevice device){

		if(mTrainerManager == null){
			return null;
		}

		return mTrainerManager.getFirmwareVersion();
	}

	/**
	 * Mirar interfaz
	 * @param dalnonixSensorDevice
	 * @param slope
     */
	public void changeDALNONIXTraineSlope(final DalnonixSensorDevice dalnonixSensorDevice, double slope) {

		if(mTrainerManager == null){
			return;
		}
		
		if(mTrainerManager.getTipoTrainer()!=-1){
			//pagina 51 (0x33, pendiente): bytes 5-6 la pendiente en 0,01 % desde -200 %
			byte[] data = new byte[] {51,-1,-1,-1,-1,-1,-1,-1};
			int pendiente = (int) (((float) slope + 200.0F) * 100.0F);

			data[5] = (byte)(pendiente & 0xFF);
			data[6] = (byte)((pendiente >>> 8) & 0xFF);

			String result = UtilSensors.toHexString(data);

			mTrainerManager.writeCharacteristic(result,false);

		}
		else{
			Log.e("DALNONIX_SENSORS_LIB","No hay tipo de trainer BLE para establecer la pendiente...");
		}
	}

	/**
	 * Mirar interfaz
	 * @param dalnonixSensorDevice
	 * @param newErg
     */
	public void changeDALNONIXTrainerERG(final DalnonixSensorDevice dalnonixSensorDevice, int newErg) {

		if(mTrainerManager == null){
			return;
		}

		if(mTrainerManager.getTipoTrainer()!=-1){

			int tipoTrainer=-1;

			if(mTrainerManager.getTipoTrainer()>23){
				//custom trainer
				tipoTrainer=37;
			}

			newErg = newErg*4;

			//pagina 49 (0x31, potencia objetivo): bytes 6-7 la potencia en 0,25 W
			byte[] data = new byte[] {49,(byte)tipoTrainer,-1,-1,-1,-1,(byte)(newErg & 0xFF),(byte)((newErg >>> 8) & 0xFF)};
			String result = UtilSensors.toHexString(data);
			mTrainerManager.writeCharacteristic(result,false);

		}
		else{
			Log.e("DALNONIX_SENSORS_LIB","No hay tipo de trainer BLE para establecer el nuevo ERG...");
		}
	}

	/**
	 * Mirar interfaz
	 * @param dalnonixSensorDevice
	 * @param linealResistance
     */
	public void changeDALNONIXTrainerLinealResistance(final DalnonixSensorDevice dalnonixSensorDevice, int linealResistance) {

		if(mTrainerManager == null){
			return;
		}

		if(mTrainerManager.getTipoTrainer()!=-1){

			int tipoTrainer=-1;

			if(mTrainerManager.getTipoTrainer()>23){
				//el tipoTrainer para el custom trainer
				tipoTrainer=0x25;
			}

			int res = linealResistance*2;

			byte[] data = new byte[] {48,(byte)tipoTrainer,-1,-1,-1,-1,-1,(byte)(res & 0xFF)};

			String result = UtilSensors.toHexString(data);

			mTrainerManager.writeCharacteristic(result,false);
		}
		else{
			Log.e("DALNONIX_SENSORS_LIB","No hay tipo de trainer BLE para establecer la resistencia lineal...");
		}
	}

	/**
	 * Mirar interfaz
	 * @param dalnonixSensorDevice
	 * @param peso
	 * @param roda
	 * @param aeroDinamico
     */
	public void changeDALNONIXTrainerUserConfiguration(final DalnonixSensorDevice dalnonixSensorDevice, int peso, int roda, int ... aeroDinamico) {

		if(mTrainerManager == null){
			return;
		}

		byte[] data = new byte[] {55,-1,-1,-1,-1,-1,-1,0};
		int pesoFloat = (int) (peso*100.0F);
		int rodaFloat = (int) (roda*500.0F);

		data[1] = (byte)(pesoFloat & 0xFF);
		data[2] = (byte)((pesoFloat >>> 8) & 0xFF);
		data[4] = (byte)(rodaFloat & 0xFF);
		data[5] = (byte)((rodaFloat >>> 8) & 0xFF);
		data[6] = 112;

		if(aeroDinamico!=null && aeroDinamico.length>0)
			data[7] = (byte)aeroDinamico[0];

		String result = UtilSensors.toHexString(data);
		Log.d("DALNONIX_SENSORS_LIB","Payload: "+result);
		mTrainerManager.writeCharacteristic(result,false);
	}

	/**
	 * Mirar interfaz
	 * @param device
	 * @param freno
     */
	public void changeDALNONIXTrainerBlock(final DalnonixSensorDevice device, boolean freno) {

		if(mTrainerManager != null && mTrainerManager.getTipoTrainer()>23){

			//pagina propia 240 (0xF0, freno) del custom trainer: byte 7 a 1 bloquea, a 0 libera
			byte[] data = new byte[] {(byte)0xF0,0x25,-1,-1,-1,-1,-1,(byte)(freno ? 1 : 0)};

			String result = UtilSensors.toHexString(data);

			mTrainerManager.writeCharacteristic(result,false);
		}
	}

	@Override
	public void changeDALNONIXToDFUMode(DalnonixSensorDevice dalnonixSensorDevice) {

		if(mTrainerManager == null){
			return;
		}

		//pagina propia 241 (0xF1, modo DFU): el trainer se reinicia en modo de actualizacion
		byte[] data = new byte[] {(byte)0xF1,-1,-1,-1,-1,-1,-1,1};

		String result = UtilSensors.toHexString(data);

		mTrainerManager.writeCharacteristic(result,false);
	}

	/**
	 * Incialiacion del Bluetooth adapter para conexiones a sensores cardiacos, cadencia, velocidad...
	 */
	public void init() {

		Log.d("DALNONIX_SENSORS_LIB","Inicializando Bluetooth");

		final BluetoothManager bluetoothManager = (BluetoothManager) mContext
				.getSystemService(Context.BLUETOOTH_SERVICE);
		if (bluetoothManager != null) {
			mBluetoothAdapter = bluetoothManager.getAdapter();

			Log.d("DALNONIX_SENSORS_LIB","Inicializando los managers BLE");

			mCscManager = new CSCManager(mContext);
			mCscManagerCallbacks = new CSCManagerCallbacks(this,null);
			mCscManager.setGattCallbacks(mCscManagerCallbacks);
			mHrsManager = new HRSManager(mContext);
			mHrsManagerCallbacks = new HRSManagerCallbacks(this,null);
			mHrsManager.setGattCallbacks(mHrsManagerCallbacks);
			if(mTrainerManager==null)
				mTrainerManager = TrainerManager.newInstance(mContext);
			mTrainerManagerCallbacks = new TrainerManagerCallbacksImpl(this,null);
			mTrainerManager.setGattCallbacks(mTrainerManagerCallbacks);
			if(mPowerManager==null)
				mPowerManager = TrainerManager.newInstance(mContext);
			mPowerManagerCallbacks = new TrainerManagerCallbacksImpl(this,null);
			mPowerManager.setGattCallbacks(mPowerManagerCallbacks);
			if(mTrainerManagerDFU==null)
				mTrainerManagerDFU = TrainerManagerDFU.newInstance(mContext);
			mTrainerDFUManagerCallbacks = new TrainerManagerCallbacksImplDFU(this,null);
			mTrainerManagerDFU.setGattCallbacks(mTrainerDFUManagerCallbacks);

		}
		else{
			Log.e("DALNONIX_SENSORS_LIB","El manager del Bluetooth se ha recuperado nulo...");
		}

	}


}
