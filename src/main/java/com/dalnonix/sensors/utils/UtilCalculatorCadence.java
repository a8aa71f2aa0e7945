package com.dalnonix.sensors.utils;

/**
 * Calculo de la cadencia (rpm) del sensor CSC a partir de las vueltas acumuladas de la biela
 * y del tiempo del ultimo evento (en segundos, con resolucion de 1/1024 s).
 *
 * Las vueltas dan la vuelta en 2^16 y el tiempo en 64 s. La primera muestra tras reset()
 * devuelve -1 (sin valor). Si no hay evento nuevo se mantiene el ultimo valor, y pasa a 0
 * cuando el sensor lleva parado mas de TIEMPO_PARADO_MS.
 */
public class UtilCalculatorCadence {

	//Tiempo sin eventos nuevos a partir del cual la biela se da por parada
	static final long TIEMPO_PARADO_MS = 3000;

	//Periodo del tiempo de evento: 65536/1024 segundos
	static final double PERIODO_TIEMPO_EVENTO = 64.0;

	private static final Calculo calculo = new Calculo();

	/**
	 * Olvida las muestras anteriores
	 */
	public static synchronized void reset() {
		calculo.reset();
	}

	/**
	 * Calcula la cadencia con una nueva muestra
	 * @param nowMillis hora de la muestra
	 * @param lastCrankEventTimeSec tiempo del ultimo evento de la biela en segundos
	 * @param cumulativeCrankRevs vueltas acumuladas de la biela
	 * @return rpm, -1 si aun no hay valor
	 */
	public static synchronized double calculateCadence(long nowMillis, float lastCrankEventTimeSec, int cumulativeCrankRevs) {
		return calculo.calcula(nowMillis, lastCrankEventTimeSec, cumulativeCrankRevs);
	}

	/**
	 * Estado del calculo; cada calculador de cadencia tiene el suyo.
	 */
	static class Calculo {

		private boolean primeraMuestra = true;
		private float ultimoTiempo;
		private int ultimasVueltas;
		private long ultimoEventoMillis;
		private double cadencia = -1;

		void reset() {
			primeraMuestra = true;
			cadencia = -1;
		}

		double calcula(long nowMillis, float tiempo, int vueltas) {

			if (primeraMuestra) {
				primeraMuestra = false;
				guarda(nowMillis, tiempo, vueltas);
				cadencia = -1;
				return cadencia;
			}

			double diferenciaTiempo = tiempo - ultimoTiempo;
			if (diferenciaTiempo < 0) {
				diferenciaTiempo += PERIODO_TIEMPO_EVENTO;
			}

			if (diferenciaTiempo > 0) {
				int diferenciaVueltas = (vueltas - ultimasVueltas) & 0xFFFF;
				cadencia = diferenciaVueltas / diferenciaTiempo * 60.0;
				guarda(nowMillis, tiempo, vueltas);
			} else if (nowMillis - ultimoEventoMillis > TIEMPO_PARADO_MS) {
				//sin eventos nuevos desde hace rato: biela parada
				cadencia = 0;
			}

			return cadencia;
		}

		private void guarda(long nowMillis, float tiempo, int vueltas) {
			ultimoTiempo = tiempo;
			ultimasVueltas = vueltas;
			ultimoEventoMillis = nowMillis;
		}
	}
}
