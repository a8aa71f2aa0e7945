package com.dalnonix.sensors;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.dalnonix.sensors.beans.DalnonixDevice;
import com.dalnonix.sensors.beans.DalnonixSensorDevice;
import com.dalnonix.sensors.tech.DalnonixSensorInterface;
import com.dalnonix.sensors.tech.ant.DalnonixSensorAntWrapper;
import com.dalnonix.sensors.tech.ble.DalnonixSensorBle;
import com.dalnonix.sensors.utils.UtilSensors;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Manager de los sensores: es lo unico que usa la aplicacion.
 *
 * Registra las tecnologias (1 BLE, 2 ANT+), lanza y para la busqueda, conecta y desconecta los
 * dispositivos y envia los comandos al trainer. Es el listener de las tecnologias: junta en un
 * DalnonixDevice (por su id, la direccion) lo que cada tecnologia ve de un mismo dispositivo y
 * avisa a la aplicacion por el OnScanListener y el OnDevicesListener.
 *
 * Estados de un dispositivo: -1 error de conexion, 0 desconectado, 1 conectando, 2 conectado.
 */
public class ManagerDalnonixSensors implements DalnonixSensorInterface.DalnoNixSensorsEventListener {

	//Periodo de busqueda de dispositivos en milisegundos
	public static final long SCAN_PERIOD = 10000;

	private static ManagerDalnonixSensors instance;

	//Tecnologias registradas por tipo de sensor
	private final SparseArray<DalnonixSensorInterface> sensors = new SparseArray<>();

	//Dispositivos encontrados. Es siempre la misma lista: se modifica solo con su lock
	private final List<DalnonixDevice> devices = new ArrayList<>();

	//Dispositivos conectados (estado 2). Se protege con el lock de devices
	private final List<DalnonixDevice> devicesConnected = new ArrayList<>();

	//Ids de los dispositivos que perdieron el enlace estando conectados: una busqueda que los
	//encuentra los vuelve a conectar. Se protege con el lock de devices
	private final Set<String> perdidos = new HashSet<>();

	//Si es false no se avisan los trainers en modo DFU (tipos 7 y 8)
	private boolean foundDfuDevices = false;

	private OnScanListener onScanListener;
	private OnDevicesListener onDevicesListener;

	/**
	 * Listener de la busqueda de dispositivos
	 */
	public interface OnScanListener {

		void onErrorSearching(int sensor);

		void onStartSearching();

		void onStopSearching();

		void onDeviceFound(DalnonixDevice device);
	}

	/**
	 * Listener de los dispositivos: cambios de estado y datos recibidos
	 */
	public interface OnDevicesListener {

		/**
		 * El estado del dispositivo ha cambiado; device.getStatus() ya tiene el nuevo estado
		 * @param device
		 * @param connectionStatus estado que informa la tecnologia
		 * @param currentdStatus estado actual del dispositivo
		 */
		void onDeviceChangedStatus(DalnonixDevice device, int connectionStatus, int currentdStatus);

		void onDataStringReceived(int deviceType, int field, String value);

		void onDataNumberReceived(int deviceType, int field, double value);
	}

	private ManagerDalnonixSensors() {
	}

	/**
	 * Devuelve la instancia unica del manager
	 * @return
	 */
	public static synchronized ManagerDalnonixSensors getInstance() {
		if (instance == null) {
			instance = new ManagerDalnonixSensors();
		}
		return instance;
	}

	public void setFoundDfuDevices(boolean foundDfuDevices) {
		this.foundDfuDevices = foundDfuDevices;
	}

	public void setOnScanListener(OnScanListener onScanListener) {
		this.onScanListener = onScanListener;
	}

	public void setOnDevicesListener(OnDevicesListener onDevicesListener) {
		this.onDevicesListener = onDevicesListener;
	}

	/**
	 * Registra una tecnologia. Si ya estaba registrada no hace nada.
	 * @param context
	 * @param sensor 1 BLE, 2 ANT+
	 * @return false si el movil no tiene esa tecnologia
	 */
	public synchronized boolean registerSensor(Context context, int sensor) {

		if (sensors.get(sensor) != null) {
			return true;
		}

		Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		DalnonixSensorInterface tecnologia;

		switch (sensor) {
			case 1:
				if (!UtilSensors.isBleExists(context)) {
					Log.e("DALNONIX_SENSORS_LIB", "El dispositivo no tiene BLE");
					return false;
				}
				tecnologia = DalnonixSensorBle.newInstance(appContext);
				break;

			case 2:
				String faltan = DalnonixSensorAntWrapper.checkDependencies(context);
				if (!TextUtils.isEmpty(faltan)) {
					Log.e("DALNONIX_SENSORS_LIB", "Faltan las dependencias de ANT+: " + faltan);
					return false;
				}
				tecnologia = new DalnonixSensorAntWrapper(appContext);
				break;

			default:
				return false;
		}

		tecnologia.setListener(this);
		sensors.put(sensor, tecnologia);
		return true;
	}

	/**
	 * Quita la tecnologia y la destruye (desconecta sus dispositivos)
	 * @param sensor
	 */
	public void unregisterSensor(int sensor) {
		DalnonixSensorInterface tecnologia;
		synchronized (this) {
			tecnologia = sensors.get(sensor);
			sensors.remove(sensor);
		}
		if (tecnologia != null) {
			tecnologia.destroy();
		}
	}

	public synchronized boolean isRegisteredSensor(int sensor) {
		return sensors.get(sensor) != null;
	}

	/**
	 * Lanza la busqueda en todas las tecnologias registradas durante SCAN_PERIOD.
	 * Hay que llamarlo desde un hilo con Looper (el de la UI).
	 * @param context
	 */
	public void startScanDevices(Context context) {

		if (!isSearching()) {
			//Empieza una busqueda nueva: se olvidan los dispositivos no conectados
			synchronized (devices) {
				Iterator<DalnonixDevice> it = devices.iterator();
				while (it.hasNext()) {
					DalnonixDevice device = it.next();
					if (device.getStatus() == 0 || device.getStatus() == -1) {
						it.remove();
					}
				}
			}
		}

		for (DalnonixSensorInterface tecnologia : getTecnologias()) {
			tecnologia.startScanDevices(SCAN_PERIOD);
		}
	}

	/**
	 * Para la busqueda en todas las tecnologias
	 */
	public void stopScanDevices() {
		for (DalnonixSensorInterface tecnologia : getTecnologias()) {
			if (tecnologia.isSearching()) {
				tecnologia.stopScanDevices();
			}
		}
	}

	public boolean isSearching() {
		for (DalnonixSensorInterface tecnologia : getTecnologias()) {
			if (tecnologia.isSearching()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Devuelve la lista de dispositivos encontrados: siempre la misma instancia.
	 * Para recorrerla hay que sincronizar sobre ella.
	 * @return
	 */
	public List<DalnonixDevice> getDevices() {
		return devices;
	}

	/**
	 * Devuelve una copia de los dispositivos conectados
	 * @return
	 */
	public List<DalnonixDevice> getDevicesConnected() {
		synchronized (devices) {
			return new ArrayList<>(devicesConnected);
		}
	}

	/**
	 * Indica si hay conectado un dispositivo del tipo indicado
	 * @param type
	 * @return
	 */
	public boolean isDeviceTypeConected(int type) {
		synchronized (devices) {
			for (DalnonixDevice device : devicesConnected) {
				if (device.getType() == type) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Conecta el dispositivo por la tecnologia indicada. Pasa a estado 1 en el momento y
	 * despues a 2 cuando conecte (o -1 si hay error).
	 * @param device
	 * @param sensor 1 BLE, 2 ANT+
	 */
	public void connectDevice(DalnonixDevice device, int sensor) {

		if (device == null) {
			return;
		}

		DalnonixSensorInterface tecnologia = getTecnologia(sensor);
		DalnonixDevice dispositivo;

		synchronized (devices) {
			dispositivo = getDispositivoEnLista(device);
			DalnonixSensorDevice sensorDevice = dispositivo.getSensorDevice(sensor);
			if (tecnologia == null || sensorDevice == null) {
				Log.e("DALNONIX_SENSORS_LIB", "No se puede conectar por el sensor " + sensor);
				return;
			}
			//si ya esta conectando o conectado no se repite
			if (dispositivo.getStatus() == 1 || dispositivo.getStatus() == 2) {
				return;
			}
			dispositivo.setStatus(1);
		}

		notificaEstado(dispositivo, 1);

		tecnologia.connectDevice(dispositivo.getSensorDevice(sensor));
	}

	/**
	 * Desconecta el dispositivo
	 * @param device
	 */
	public void disconnectDevice(DalnonixDevice device) {

		if (device == null) {
			return;
		}

		DalnonixDevice dispositivo;
		synchronized (devices) {
			dispositivo = getDispositivoEnLista(device);
			perdidos.remove(dispositivo.getId());
		}

		int sensor = getSensorConexion(dispositivo);
		DalnonixSensorInterface tecnologia = getTecnologia(sensor);
		if (tecnologia != null) {
			tecnologia.disconnectDevice(dispositivo.getSensorDevice(sensor), false);
		}
	}

	/**
	 * Nombre del dispositivo en la tecnologia indicada
	 * @param device
	 * @param sensor
	 * @return
	 */
	public String getName(DalnonixDevice device, int sensor) {
		DalnonixSensorDevice sensorDevice = device.getSensorDevice(sensor);
		if (sensorDevice != null && sensorDevice.getDispositivo() instanceof BluetoothDevice) {
			String name = ((BluetoothDevice) sensorDevice.getDispositivo()).getName();
			return name != null ? name : "";
		}
		return "";
	}

	/**
	 * Direccion del dispositivo en la tecnologia indicada
	 * @param device
	 * @param sensor
	 * @return
	 */
	public String getAddress(DalnonixDevice device, int sensor) {
		DalnonixSensorDevice sensorDevice = device.getSensorDevice(sensor);
		if (sensorDevice != null && sensorDevice.getDispositivo() instanceof BluetoothDevice) {
			return ((BluetoothDevice) sensorDevice.getDispositivo()).getAddress();
		}
		return device.getId();
	}

	/**
	 * ID de hardware del trainer, -1 si no se conoce
	 * @param device
	 * @return
	 */
	public int getIdHardware(DalnonixDevice device) {
		int sensor = getSensorConexion(device);
		DalnonixSensorInterface tecnologia = getTecnologia(sensor);
		if (tecnologia == null) {
			return -1;
		}
		return tecnologia.getIdHardware(device.getSensorDevice(sensor));
	}

	/**
	 * Envia un comando al trainer conectado (tipo 3). Sin trainer conectado no hace nada.
	 *
	 * 0 pendiente en % (valor), 1 potencia ERG en W (valor), 2 resistencia basica (valor, 0
	 * resetea), 3 configuracion del usuario (peso del usuario kg, peso de la bici kg), 4 freno
	 * (valor, 0 desbloquea), 5 modo DFU.
	 * @param command
	 * @param values
	 */
	public void sendValueToTrainer(int command, double... values) {

		DalnonixDevice trainer = null;
		synchronized (devices) {
			for (DalnonixDevice device : devicesConnected) {
				if (device.getType() == 3) {
					trainer = device;
					break;
				}
			}
		}

		if (trainer == null) {
			Log.d("DALNONIX_SENSORS_LIB", "No hay trainer conectado para el comando " + command);
			return;
		}

		int sensor = getSensorConexion(trainer);
		DalnonixSensorInterface tecnologia = getTecnologia(sensor);
		DalnonixSensorDevice sensorDevice = trainer.getSensorDevice(sensor);
		if (tecnologia == null || sensorDevice == null) {
			return;
		}

		int numValores = values != null ? values.length : 0;
		if ((command >= 0 && command <= 4 && numValores < 1) || (command == 3 && numValores < 2)) {
			Log.e("DALNONIX_SENSORS_LIB", "Faltan valores para el comando " + command);
			return;
		}

		switch (command) {
			case 0:
				tecnologia.changeDALNONIXTraineSlope(sensorDevice, values[0]);
				break;
			case 1:
				tecnologia.changeDALNONIXTrainerERG(sensorDevice, (int) values[0]);
				break;
			case 2:
				tecnologia.changeDALNONIXTrainerLinealResistance(sensorDevice, (int) values[0]);
				break;
			case 3:
				if (numValores > 2) {
					tecnologia.changeDALNONIXTrainerUserConfiguration(sensorDevice, (int) values[0], (int) values[1], (int) values[2]);
				} else {
					tecnologia.changeDALNONIXTrainerUserConfiguration(sensorDevice, (int) values[0], (int) values[1]);
				}
				break;
			case 4:
				tecnologia.changeDALNONIXTrainerBlock(sensorDevice, values[0] != 0);
				break;
			case 5:
				tecnologia.changeDALNONIXToDFUMode(sensorDevice);
				break;
			default:
				Log.e("DALNONIX_SENSORS_LIB", "Comando de trainer desconocido: " + command);
				break;
		}
	}

	/**
	 * Destruye todas las tecnologias, vacia las listas y olvida los registros
	 */
	public void clearAll() {
		List<DalnonixSensorInterface> tecnologias = getTecnologias();
		synchronized (this) {
			sensors.clear();
		}
		for (DalnonixSensorInterface tecnologia : tecnologias) {
			tecnologia.destroy();
		}
		synchronized (devices) {
			devices.clear();
			devicesConnected.clear();
			perdidos.clear();
		}
	}

	// ****************************** LISTENER DE LAS TECNOLOGIAS

	@Override
	public void onDeviceFound(DalnonixSensorDevice dalnonixSensorDevice) {

		if (dalnonixSensorDevice == null) {
			return;
		}

		int tipo = dalnonixSensorDevice.getType();
		if (!foundDfuDevices && (tipo == 7 || tipo == 8)) {
			return;
		}

		String id = getIdDispositivo(dalnonixSensorDevice);
		if (id == null) {
			return;
		}

		DalnonixDevice device;
		synchronized (devices) {
			device = buscaDispositivo(id);
			if (device == null) {
				device = new DalnonixDevice(id, tipo);
				devices.add(device);
			} else if (device.getStatus() != 1 && device.getStatus() != 2) {
				device.setType(tipo);
			}
			device.setSensorDevice(getSensor(dalnonixSensorDevice), dalnonixSensorDevice);
		}

		OnScanListener listener = onScanListener;
		if (listener != null) {
			listener.onDeviceFound(device);
		}

		//Si perdio el enlace se vuelve a conectar por si solo
		boolean reconectar;
		synchronized (devices) {
			reconectar = device.getStatus() == 0 && perdidos.contains(id);
		}
		if (reconectar) {
			connectDevice(device, getSensorConexion(device));
		}
	}

	@Override
	public void onStartSearching() {
		OnScanListener listener = onScanListener;
		if (listener != null) {
			listener.onStartSearching();
		}
	}

	@Override
	public void onStopSearching() {
		//Solo se avisa cuando ninguna tecnologia sigue buscando
		OnScanListener listener = onScanListener;
		if (listener != null && !isSearching()) {
			listener.onStopSearching();
		}
	}

	@Override
	public void onDeviceConnected(DalnonixSensorDevice dalnonixSensorDevice) {

		DalnonixDevice device;
		synchronized (devices) {
			device = buscaDispositivo(getIdDispositivo(dalnonixSensorDevice));
			if (device == null) {
				return;
			}
			device.setStatus(2);
			perdidos.remove(device.getId());
			if (!devicesConnected.contains(device)) {
				devicesConnected.add(device);
			}
		}

		notificaEstado(device, 2);
	}

	@Override
	public void onDeviceDisconnected(DalnonixSensorDevice dalnonixSensorDevice) {

		DalnonixDevice device;
		synchronized (devices) {
			device = buscaDispositivo(getIdDispositivo(dalnonixSensorDevice));
			//si ya estaba desconectado no se avisa otra vez
			if (device == null || device.getStatus() == 0) {
				return;
			}
			device.setStatus(0);
			devicesConnected.remove(device);
		}

		notificaEstado(device, 0);
	}

	@Override
	public void onDeviceConnectionError(DalnonixSensorDevice dalnonixSensorDevice, int errorCode) {

		Log.e("DALNONIX_SENSORS_LIB", "Error de conexion: " + errorCode);

		DalnonixDevice device;
		synchronized (devices) {
			device = buscaDispositivo(getIdDispositivo(dalnonixSensorDevice));
			if (device == null) {
				return;
			}
			if (device.getStatus() == 2) {
				perdidos.add(device.getId());
			}
			device.setStatus(-1);
			devicesConnected.remove(device);
		}

		notificaEstado(device, -1);

		//Tras avisar del error vuelve a 0, para que se pueda conectar de nuevo, y se avisa como desconectado
		boolean desconectado;
		synchronized (devices) {
			desconectado = device.getStatus() == -1;
			if (desconectado) {
				device.setStatus(0);
			}
		}
		if (desconectado) {
			notificaEstado(device, 0);
		}
	}

	@Override
	public void onDataNumberReceived(int deviceType, int field, double value) {
		OnDevicesListener listener = onDevicesListener;
		if (listener != null) {
			listener.onDataNumberReceived(deviceType, field, value);
		}
	}

	@Override
	public void onDataStringReceived(int deviceType, int field, String value) {
		OnDevicesListener listener = onDevicesListener;
		if (listener != null) {
			listener.onDataStringReceived(deviceType, field, value);
		}
	}

	// ****************************** METODOS PRIVADOS

	private void notificaEstado(DalnonixDevice device, int estado) {
		OnDevicesListener listener = onDevicesListener;
		if (listener != null) {
			listener.onDeviceChangedStatus(device, estado, device.getStatus());
		}
	}

	private synchronized DalnonixSensorInterface getTecnologia(int sensor) {
		return sensors.get(sensor);
	}

	private synchronized List<DalnonixSensorInterface> getTecnologias() {
		List<DalnonixSensorInterface> tecnologias = new ArrayList<>();
		for (int i = 0; i < sensors.size(); i++) {
			tecnologias.add(sensors.valueAt(i));
		}
		return tecnologias;
	}

	//Busca en la lista el dispositivo con ese id (con el lock de devices)
	private DalnonixDevice buscaDispositivo(String id) {
		if (id == null) {
			return null;
		}
		for (DalnonixDevice device : devices) {
			if (device.getId().equals(id)) {
				return device;
			}
		}
		return null;
	}

	//Devuelve el dispositivo de la lista igual al dado; si no esta, se añade (con el lock de devices)
	private DalnonixDevice getDispositivoEnLista(DalnonixDevice device) {
		DalnonixDevice dispositivo = buscaDispositivo(device.getId());
		if (dispositivo == null) {
			devices.add(device);
			dispositivo = device;
		}
		return dispositivo;
	}

	//Tecnologia por la que se conecta el dispositivo: BLE si la soporta, si no ANT+
	private int getSensorConexion(DalnonixDevice device) {
		if (device.supportTypeSensor(1)) {
			return 1;
		}
		if (device.supportTypeSensor(2)) {
			return 2;
		}
		return 0;
	}

	//Tecnologia del dispositivo: BLE si es un BluetoothDevice, si no ANT+
	private int getSensor(DalnonixSensorDevice sensorDevice) {
		return sensorDevice.getDispositivo() instanceof BluetoothDevice ? 1 : 2;
	}

	//Id del dispositivo: la direccion en BLE
	private String getIdDispositivo(DalnonixSensorDevice sensorDevice) {
		if (sensorDevice == null || sensorDevice.getDispositivo() == null) {
			return null;
		}
		if (sensorDevice.getDispositivo() instanceof BluetoothDevice) {
			return ((BluetoothDevice) sensorDevice.getDispositivo()).getAddress();
		}
		return String.valueOf(sensorDevice.getDispositivo());
	}
}
