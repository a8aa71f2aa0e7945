package com.dalnonix.sensors.tech.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.dalnonix.sensors.beans.DalnonixSensorDevice;
import com.dalnonix.sensors.tech.ble.devices.csc.CSCManager;
import com.dalnonix.sensors.tech.ble.devices.hrs.HRSManager;
import com.dalnonix.sensors.tech.ble.devices.trainer.TrainerManager;
import com.dalnonix.sensors.tech.ble.devices.trainer_dfu.TrainerManagerDFU;
import com.dalnonix.sensors.utils.UtilsDecoderBle;

import java.util.Locale;

/**
 * Wrapper para kitkat, por debajo de lollypop;
 * Se encarga del escaner de BLE;
 */
public class DalnonixSensorBleWrapperKitKat extends DalnonixSensorBle {

	//Handler para el periodo de escaner
	private Handler mHandler;

	protected DalnonixSensorBleWrapperKitKat(Context context) {
		super(context);
	}

	//Callback que se llama cuando se recibe un resultado en el escaner BLE
	private BluetoothAdapter.LeScanCallback mLEScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(final BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {

			if(bluetoothDevice==null){
				return;
			}

			DalnonixSensorDevice dalnonixSensorDevice = new DalnonixSensorDevice();

			dalnonixSensorDevice.setDispositivo(bluetoothDevice);

			if(UtilsDecoderBle.decodeDeviceAdvData(scanRecord, HRSManager.HR_SERVICE_UUID)){
				dalnonixSensorDevice.setType(2); //HRS
			}else if(UtilsDecoderBle.decodeDeviceAdvData(scanRecord, TrainerManager.TRAINER_SERVICE_ID)){
				if(bluetoothDevice.getName()!=null && !bluetoothDevice.getName().toLowerCase(Locale.getDefault()).contains("dalnonix"))
					dalnonixSensorDevice.setType(5); //no es de dalnonix...
				else
					dalnonixSensorDevice.setType(3); //es dalnonix
			}else if(UtilsDecoderBle.decodeDeviceAdvData(scanRecord, CSCManager.CYCLING_SPEED_AND_CADENCE_SERVICE_UUID)){
				dalnonixSensorDevice.setType(6); //CSC
			}
			else if(UtilsDecoderBle.decodeDeviceAdvData(scanRecord, TrainerManagerDFU.DFU_DALNONIX_TRAINER_SERVICE)){
				dalnonixSensorDevice.setType(7); //trainer DFU
			}
			else if(UtilsDecoderBle.decodeDeviceAdvData(scanRecord, TrainerManagerDFU.DFU_SECURE_TRAINER_SERVICE_ID)){
				dalnonixSensorDevice.setType(8); //trainer DFU seguro
			}else{
				return;
			}

			if(mListener!=null){
				mListener.onDeviceFound(dalnonixSensorDevice);
			}
		}
	};

	@Override
	public void startScanDevices(long waitPeriod) {
		if (!isScanningDevices) {

			setScanningDevices(true);

			if(mListener!=null){
				mListener.onStartSearching();
			}

			scanBtDevices();

			//si ya existe lo descartamos, con la parada que tenia pendiente...
			if(mHandler!= null){
				mHandler.removeCallbacksAndMessages(null);
			}

			mHandler = new Handler();
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					// Al terminar el periodo paramos el escaner...
					stopScanDevices();
				}
			}, waitPeriod);
		}
	}

	@Override
	public void stopScanDevices() {

		if (mBluetoothAdapter != null) {
			try{
				mBluetoothAdapter.stopLeScan(mLEScanCallback);
			}
			catch(Exception e){
				Log.e("DALNONIX_SENSORS_LIB","ERROR STOP SCAN: "+e.getMessage());
			}
		}

		setScanningDevices(false);

		if(mListener!=null){
			mListener.onStopSearching();
		}

	}

	/**
	 * Metodo que lanza el escaner por BTLE hasta que lo pares con el stopScanDevices
	 */
	private void scanBtDevices() {

		if (mBluetoothAdapter != null) {
			try{
				mBluetoothAdapter.startLeScan(mLEScanCallback);
			}
			catch(Exception e){
				Log.e("DALNONIX_SENSORS_LIB","ERROR STOP SCAN: "+e.getMessage());
			}

		}

	}

}
