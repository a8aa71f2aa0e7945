package com.dalnonix.sensors.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;

/**
 * Utilidades de los sensores: disponibilidad de BLE, ANT+, USB host y localizacion.
 */
public class UtilSensors {

	//Paquete del servicio ANT que maneja el chip ANT interno del movil
	private static final String ANT_RADIO_INTERNA_PACKAGE = "com.dsi.ant.server";

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/**
	 * Pasa el array de bytes a texto hexadecimal, dos digitos por byte sin separadores.
	 * Ej: {0x30,0x25} -> "3025"
	 * @param data
	 * @return
	 */
	public static String toHexString(byte[] data) {
		StringBuilder sb = new StringBuilder();
		if (data != null) {
			for (byte b : data) {
				sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
			}
		}
		return sb.toString();
	}

	/**
	 * Indica si el sensor esta encendido: 1 BLE con el bluetooth activado, 2 ANT+ disponible
	 * @param context
	 * @param sensor
	 * @return
	 */
	public static boolean isSensorOn(Context context, int sensor) {
		switch (sensor) {
			case 1:
				BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
				BluetoothAdapter adapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;
				return adapter != null && adapter.isEnabled();
			case 2:
				return isSensorEnable(context, 2);
		}
		return false;
	}

	/**
	 * Indica si el sensor existe en el movil: 1 BLE, 2 chip ANT interno
	 * @param context
	 * @param sensor
	 * @return
	 */
	public static boolean isSensorEnable(Context context, int sensor) {
		switch (sensor) {
			case 1:
				return isBleExists(context);
			case 2:
				try {
					context.getPackageManager().getPackageInfo(ANT_RADIO_INTERNA_PACKAGE, 0);
					return true;
				} catch (PackageManager.NameNotFoundException e) {
					return false;
				}
		}
		return false;
	}

	/**
	 * Indica si la localizacion esta activada (necesaria para el escaner BLE desde Android 6)
	 * @param context
	 * @return
	 */
	public static boolean isLocationEnable(Context context) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (locationManager == null) {
			return false;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			return locationManager.isLocationEnabled();
		}
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	/**
	 * Indica si el movil tiene BLE
	 * @param context
	 * @return
	 */
	public static boolean isBleExists(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}

	/**
	 * Indica si el movil puede ser USB host (para las antenas ANT+ USB)
	 * @param context
	 * @return
	 */
	public static boolean isUsbHostExists(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST);
	}
}
