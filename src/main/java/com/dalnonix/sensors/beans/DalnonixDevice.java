package com.dalnonix.sensors.beans;

import android.util.SparseArray;

/**
 * Dispositivo de la aplicacion, unico por id (la direccion MAC en BLE).
 *
 * Guarda un DalnonixSensorDevice por cada tecnologia (1 BLE, 2 ANT+) por la que se ha visto.
 */
public class DalnonixDevice {

	//Identificador: la direccion del dispositivo
	private final String id;

	//Tipo de dispositivo (ver DalnonixSensorDevice)
	private int type;

	//Estado: -1 error de conexion, 0 desconectado, 1 conectando, 2 conectado
	private int status = 0;

	//Dispositivo de cada tecnologia
	private final SparseArray<DalnonixSensorDevice> sensorDevices = new SparseArray<>();

	public DalnonixDevice(String id, int type) {
		this.id = id;
		this.type = type;
	}

	public String getId() {
		return id;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * Indica si el dispositivo se ha visto por la tecnologia indicada
	 * @param sensor 1 BLE, 2 ANT+
	 * @return
	 */
	public boolean supportTypeSensor(int sensor) {
		return sensorDevices.get(sensor) != null;
	}

	/**
	 * Devuelve el dispositivo de la tecnologia indicada, o null
	 * @param sensor 1 BLE, 2 ANT+
	 * @return
	 */
	public DalnonixSensorDevice getSensorDevice(int sensor) {
		return sensorDevices.get(sensor);
	}

	/**
	 * Guarda el dispositivo de la tecnologia indicada
	 * @param sensor 1 BLE, 2 ANT+
	 * @param sensorDevice
	 */
	public void setSensorDevice(int sensor, DalnonixSensorDevice sensorDevice) {
		sensorDevices.put(sensor, sensorDevice);
	}

	//Dos dispositivos son iguales si tienen el mismo id
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof DalnonixDevice)) return false;
		return id.equals(((DalnonixDevice) o).id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}
}
