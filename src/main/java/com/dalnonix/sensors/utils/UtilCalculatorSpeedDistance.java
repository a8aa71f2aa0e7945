package com.dalnonix.sensors.utils;

/**
 * Calculo de la velocidad (km/h) y de la distancia (metros desde la muestra anterior) del
 * sensor CSC a partir de las vueltas acumuladas de la rueda y del tiempo del ultimo evento
 * (en segundos, con resolucion de 1/1024 s).
 *
 * Las vueltas dan la vuelta en 2^32 y el tiempo en 64 s. La primera muestra deja velocidad y
 * distancia a -1 (sin valor). Si no hay evento nuevo la distancia es 0 y se mantiene la ultima
 * velocidad, que pasa a 0 cuando la rueda lleva parada mas de TIEMPO_PARADO_MS.
 */
public class UtilCalculatorSpeedDistance {

	//Circunferencia de la rueda en metros (700x23c)
	public static final double CIRCUNFERENCIA_RUEDA = 2.096;

	//Tiempo sin eventos nuevos a partir del cual la rueda se da por parada
	static final long TIEMPO_PARADO_MS = 3000;

	private static final Calculo calculo = new Calculo();

	/**
	 * Calcula velocidad y distancia con una nueva muestra
	 * @param nowMillis hora de la muestra
	 * @param lastWheelEventTimeSec tiempo del ultimo evento de la rueda en segundos
	 * @param cumulativeWheelRevs vueltas acumuladas de la rueda (uint32)
	 */
	public static synchronized void calculateSpeedDistance(long nowMillis, float lastWheelEventTimeSec, int cumulativeWheelRevs) {
		calculo.calcula(nowMillis, lastWheelEventTimeSec, cumulativeWheelRevs);
	}

	/**
	 * @return velocidad en km/h, -1 si aun no hay valor
	 */
	public static synchronized double getSpeed() {
		return calculo.velocidad;
	}

	/**
	 * @return metros recorridos desde la muestra anterior, -1 si aun no hay valor
	 */
	public static synchronized double getDistance() {
		return calculo.distancia;
	}

	/**
	 * Estado del calculo; cada calculador de velocidad tiene el suyo.
	 */
	static class Calculo {

		private boolean primeraMuestra = true;
		private float ultimoTiempo;
		private long ultimasVueltas;
		private long ultimoEventoMillis;
		double velocidad = -1;
		double distancia = -1;

		void reset() {
			primeraMuestra = true;
			velocidad = -1;
			distancia = -1;
		}

		void calcula(long nowMillis, float tiempo, int vueltasLeidas) {

			long vueltas = vueltasLeidas & 0xFFFFFFFFL;

			if (primeraMuestra) {
				primeraMuestra = false;
				guarda(nowMillis, tiempo, vueltas);
				velocidad = -1;
				distancia = -1;
				return;
			}

			double diferenciaTiempo = tiempo - ultimoTiempo;
			if (diferenciaTiempo < 0) {
				diferenciaTiempo += UtilCalculatorCadence.PERIODO_TIEMPO_EVENTO;
			}

			if (diferenciaTiempo > 0) {
				long diferenciaVueltas = (vueltas - ultimasVueltas) & 0xFFFFFFFFL;
				distancia = diferenciaVueltas * CIRCUNFERENCIA_RUEDA;
				velocidad = distancia / diferenciaTiempo * 3.6;
				guarda(nowMillis, tiempo, vueltas);
			} else {
				//sin eventos nuevos no se ha avanzado
				distancia = 0;
				if (nowMillis - ultimoEventoMillis > TIEMPO_PARADO_MS) {
					velocidad = 0;
				}
			}
		}

		private void guarda(long nowMillis, float tiempo, long vueltas) {
			ultimoTiempo = tiempo;
			ultimasVueltas = vueltas;
			ultimoEventoMillis = nowMillis;
		}
	}
}
