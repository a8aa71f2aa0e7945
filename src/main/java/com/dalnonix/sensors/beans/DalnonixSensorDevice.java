package com.dalnonix.sensors.beans;

/**
 * Dispositivo visto por una tecnologia concreta (BLE o ANT+).
 *
 * El dispositivo de la tecnologia se guarda como Object (BluetoothDevice en BLE).
 */
public class DalnonixSensorDevice {

	//El dispositivo de la tecnologia
	private Object dispositivo;

	//Tipo de dispositivo: 1 cadencia, 2 pulso, 3 trainer dalnonix, 4 velocidad, 5 potencia, 6 CSC, 7/8 DFU
	private int type = 0;

	public DalnonixSensorDevice() {
	}

	public Object getDispositivo() {
		return dispositivo;
	}

	public void setDispositivo(Object dispositivo) {
		this.dispositivo = dispositivo;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
