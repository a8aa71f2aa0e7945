package com.dalnonix.sensors.tech.ant;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.dalnonix.sensors.beans.DalnonixSensorDevice;
import com.dalnonix.sensors.tech.DalnonixSensorInterface;

/**
 * Tecnologia ANT+ (sensor 2).
 *
 * ANT+ necesita en el movil el servicio de radio ANT y el de plugins ANT+. Sin ellos no hay
 * radio con la que buscar ni conectar, asi que el manager no registra esta tecnologia mientras
 * checkDependencies indique que falta algo. Esta version no lleva el SDK de ANT+, por lo que
 * no encuentra dispositivos.
 */
public class DalnonixSensorAntWrapper implements DalnonixSensorInterface {

	//Paquetes necesarios para ANT+: servicio de radio ANT y servicio de plugins ANT+
	private static final String[] ANT_PACKAGES = {
			"com.dsi.ant.service.socket",
			"com.dsi.ant.plugins.antplus"
	};

	//Referencia al listener
	private DalnoNixSensorsEventListener mListener;

	public DalnonixSensorAntWrapper(Context context) {
	}

	/**
	 * Comprueba las dependencias de ANT+ en el movil
	 * @param context
	 * @return los paquetes que faltan separados por comas, o "" si no falta ninguno
	 */
	public static String checkDependencies(Context context) {
		StringBuilder faltan = new StringBuilder();
		PackageManager packageManager = context.getPackageManager();
		for (String paquete : ANT_PACKAGES) {
			try {
				packageManager.getPackageInfo(paquete, 0);
			} catch (PackageManager.NameNotFoundException e) {
				if (faltan.length() > 0) {
					faltan.append(", ");
				}
				faltan.append(paquete);
			}
		}
		return faltan.toString();
	}

	@Override
	public int getSensorType() {
		return 2;
	}

	@Override
	public void startScanDevices(long waitPeriod) {
		Log.e("DALNONIX_SENSORS_LIB", "ANT+: no hay SDK ANT+ para buscar dispositivos");
	}

	@Override
	public void stopScanDevices() {
	}

	@Override
	public boolean isSearching() {
		return false;
	}

	@Override
	public void destroy() {
		stopScanDevices();
	}

	@Override
	public void connectDevice(DalnonixSensorDevice dalnonixSensorDevice) {
		//sin radio ANT no se puede conectar: se avisa como dispositivo no soportado
		if (mListener != null) {
			mListener.onDeviceConnectionError(dalnonixSensorDevice, 0);
		}
	}

	@Override
	public void disconnectDevice(DalnonixSensorDevice dalnonixSensorDevice, boolean clearProfile) {
		if (mListener != null) {
			mListener.onDeviceDisconnected(dalnonixSensorDevice);
		}
	}

	@Override
	public void setListener(DalnoNixSensorsEventListener dalnonixSensorsEventListener) {
		this.mListener = dalnonixSensorsEventListener;
	}

	@Override
	public DalnoNixSensorsEventListener getListener() {
		return mListener;
	}

	@Override
	public int getIdHardware(DalnonixSensorDevice device) {
		return -1;
	}

	//Los comandos al trainer solo se envian por BLE
	@Override
	public void changeDALNONIXTraineSlope(DalnonixSensorDevice dalnonixSensorDevice, double slope) {
	}

	@Override
	public void changeDALNONIXTrainerERG(DalnonixSensorDevice dalnonixSensorDevice, int newErg) {
	}

	@Override
	public void changeDALNONIXTrainerLinealResistance(DalnonixSensorDevice dalnonixSensorDevice, int linealResistance) {
	}

	@Override
	public void changeDALNONIXTrainerUserConfiguration(DalnonixSensorDevice dalnonixSensorDevice, int peso, int roda, int... aeroDinamico) {
	}

	@Override
	public void changeDALNONIXTrainerBlock(DalnonixSensorDevice device, boolean freno) {
	}

	@Override
	public void changeDALNONIXToDFUMode(DalnonixSensorDevice dalnonixSensorDevice) {
	}
}
