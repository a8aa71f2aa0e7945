package com.dalnonix.sensors.tech;

import com.dalnonix.sensors.beans.DalnonixSensorDevice;

/**
 * Interfaz comun de las tecnologias de sensores (1 BLE, 2 ANT+).
 *
 * El ManagerDalnonixSensors solo habla con las tecnologias a traves de este interfaz.
 */
public interface DalnonixSensorInterface {

	/**
	 * Listener de los eventos de una tecnologia: busqueda, conexion y datos recibidos.
	 */
	interface DalnoNixSensorsEventListener {

		/**
		 * Se ha encontrado un dispositivo en la busqueda (se llama por cada anuncio recibido)
		 * @param dalnonixSensorDevice
		 */
		void onDeviceFound(DalnonixSensorDevice dalnonixSensorDevice);

		/**
		 * Empieza la busqueda
		 */
		void onStartSearching();

		/**
		 * Termina la busqueda
		 */
		void onStopSearching();

		/**
		 * El dispositivo se ha conectado
		 * @param dalnonixSensorDevice
		 */
		void onDeviceConnected(DalnonixSensorDevice dalnonixSensorDevice);

		/**
		 * El dispositivo se ha desconectado (puede llegar repetido)
		 * @param dalnonixSensorDevice
		 */
		void onDeviceDisconnected(DalnonixSensorDevice dalnonixSensorDevice);

		/**
		 * Error en la conexion del dispositivo
		 * @param dalnonixSensorDevice
		 * @param errorCode estado GATT, 1 dispositivo nulo, 0 no soportado
		 */
		void onDeviceConnectionError(DalnonixSensorDevice dalnonixSensorDevice, int errorCode);

		/**
		 * Dato numerico recibido
		 * @param deviceType tipo de dispositivo que lo envia
		 * @param field codigo del dato (1 potencia, 2 velocidad, 3 pulso, 4 cadencia, 5 distancia...)
		 * @param value valor
		 */
		void onDataNumberReceived(int deviceType, int field, double value);

		/**
		 * Dato de texto recibido (7 modelo, 8 firmware)
		 * @param deviceType tipo de dispositivo que lo envia
		 * @param field codigo del dato
		 * @param value valor
		 */
		void onDataStringReceived(int deviceType, int field, String value);
	}

	/**
	 * Tipo de sensor (tecnologia): 1 BLE, 2 ANT+
	 * @return
	 */
	int getSensorType();

	/**
	 * Lanza la busqueda de dispositivos durante el periodo indicado
	 * @param waitPeriod milisegundos
	 */
	void startScanDevices(long waitPeriod);

	/**
	 * Para la busqueda de dispositivos
	 */
	void stopScanDevices();

	/**
	 * Indica si se esta buscando
	 * @return
	 */
	boolean isSearching();

	/**
	 * Desconecta todo y libera la tecnologia
	 */
	void destroy();

	/**
	 * Conecta el dispositivo
	 * @param dalnonixSensorDevice
	 */
	void connectDevice(DalnonixSensorDevice dalnonixSensorDevice);

	/**
	 * Desconecta el dispositivo
	 * @param dalnonixSensorDevice
	 * @param clearProfile limpia la cache de servicios del dispositivo
	 */
	void disconnectDevice(DalnonixSensorDevice dalnonixSensorDevice, boolean clearProfile);

	/**
	 * Establece el listener de eventos
	 * @param dalnonixSensorsEventListener
	 */
	void setListener(DalnoNixSensorsEventListener dalnonixSensorsEventListener);

	/**
	 * Devuelve el listener de eventos
	 * @return
	 */
	DalnoNixSensorsEventListener getListener();

	/**
	 * Devuelve el ID de hardware del trainer, -1 si no se conoce
	 * @param device
	 * @return
	 */
	int getIdHardware(DalnonixSensorDevice device);

	/**
	 * Cambia la pendiente del trainer
	 * @param dalnonixSensorDevice
	 * @param slope pendiente en %
	 */
	void changeDALNONIXTraineSlope(DalnonixSensorDevice dalnonixSensorDevice, double slope);

	/**
	 * Pone el trainer en modo ERG (potencia objetivo)
	 * @param dalnonixSensorDevice
	 * @param newErg potencia en W
	 */
	void changeDALNONIXTrainerERG(DalnonixSensorDevice dalnonixSensorDevice, int newErg);

	/**
	 * Cambia la resistencia basica del trainer (0 la resetea)
	 * @param dalnonixSensorDevice
	 * @param linealResistance resistencia en %
	 */
	void changeDALNONIXTrainerLinealResistance(DalnonixSensorDevice dalnonixSensorDevice, int linealResistance);

	/**
	 * Envia la configuracion del usuario al trainer
	 * @param dalnonixSensorDevice
	 * @param peso peso del usuario en kg
	 * @param roda peso de la bici en kg
	 * @param aeroDinamico opcional
	 */
	void changeDALNONIXTrainerUserConfiguration(DalnonixSensorDevice dalnonixSensorDevice, int peso, int roda, int... aeroDinamico);

	/**
	 * Bloquea o desbloquea el freno del trainer (solo custom trainer)
	 * @param device
	 * @param freno true bloquea, false libera
	 */
	void changeDALNONIXTrainerBlock(DalnonixSensorDevice device, boolean freno);

	/**
	 * Pone el trainer en modo de actualizacion de firmware (DFU)
	 * @param dalnonixSensorDevice
	 */
	void changeDALNONIXToDFUMode(DalnonixSensorDevice dalnonixSensorDevice);
}
