package com.dalnonix.sensors.tech.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;

import com.dalnonix.sensors.beans.DalnonixSensorDevice;
import com.dalnonix.sensors.tech.ble.devices.csc.CSCManager;
import com.dalnonix.sensors.tech.ble.devices.hrs.HRSManager;
import com.dalnonix.sensors.tech.ble.devices.trainer.TrainerManager;
import com.dalnonix.sensors.tech.ble.devices.trainer_dfu.TrainerManagerDFU;
import com.dalnonix.sensors.utils.UtilsDecoderBle;

import java.util.Locale;

/**
 * Wrapper para lollypop y posteriores;
 * Se encarga de lanzar el escaner BLE y pararlo...
 */
public class DalnonixSensorBleWrapperLollypop extends DalnonixSensorBle {

	//El escaner de BTLE
	private BluetoothLeScanner bluetoothLeScanner;
	
	//El handler para controlar el tiempo de escucha activo
	private Handler mHandler;


	protected DalnonixSensorBleWrapperLollypop(Context context) {
		super(context);
	}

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

		if(bluetoothLeScanner == null){
			bluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
		}
		if(bluetoothLeScanner != null && mBluetoothAdapter.isEnabled()){
			bluetoothLeScanner.flushPendingScanResults(scanCallback);
			bluetoothLeScanner.stopScan(scanCallback);
		}

		setScanningDevices(false);

		if(mListener!=null){
			mListener.onStopSearching();
		}

	}

	/**
	 * Callback que llama el escaner BLE cuando se obtiene un resultado.
	 */
	private ScanCallback scanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {

			super.onScanResult(callbackType, result);

			BluetoothDevice bluetoothDevice = result.getDevice();

			if(result.getScanRecord() == null){
				return;
			}

			byte[] bluetoothData = result.getScanRecord().getBytes();

			DalnonixSensorDevice dalnonixSensorDevice = new DalnonixSensorDevice();
			dalnonixSensorDevice.setDispositivo(bluetoothDevice);

			if(UtilsDecoderBle.decodeDeviceAdvData(bluetoothData, HRSManager.HR_SERVICE_UUID)){
				dalnonixSensorDevice.setType(2); //HRS
			}else if(UtilsDecoderBle.decodeDeviceAdvData(bluetoothData, TrainerManager.TRAINER_SERVICE_ID)){
				if(bluetoothDevice.getName()!=null && !bluetoothDevice.getName().toLowerCase(Locale.getDefault()).contains("dalnonix"))
					dalnonixSensorDevice.setType(5); //es de terceros
				else
					dalnonixSensorDevice.setType(3); //es de dalnonix
			}else if(UtilsDecoderBle.decodeDeviceAdvData(bluetoothData, CSCManager.CYCLING_SPEED_AND_CADENCE_SERVICE_UUID)){
				dalnonixSensorDevice.setType(6); //CSC
			}else if(UtilsDecoderBle.decodeDeviceAdvData(bluetoothData, TrainerManagerDFU.DFU_DALNONIX_TRAINER_SERVICE)){
				dalnonixSensorDevice.setType(7); //trainer DFU
			}
			else if(UtilsDecoderBle.decodeDeviceAdvData(bluetoothData, TrainerManagerDFU.DFU_SECURE_TRAINER_SERVICE_ID)){
				dalnonixSensorDevice.setType(8); //trainer DFU seguro
			}else{
				return;
			}

			if(mListener!=null){
				mListener.onDeviceFound(dalnonixSensorDevice);
			}
		}
	};

	/**
	 * Metodo que lanza el escaner por BTLE hasta que lo pares con el stopScanDevices
	 */
	private void scanBtDevices() {
		if(bluetoothLeScanner == null){
			bluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
		}
		if(bluetoothLeScanner != null && mBluetoothAdapter.isEnabled()){
			ScanSettings settings = new ScanSettings.Builder()
					.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
					.build();
			bluetoothLeScanner.startScan(null, settings, scanCallback);
		}
	}

}
