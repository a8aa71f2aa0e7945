package com.dalnonix.sensors.utils;

/**
 * Calculo de la velocidad (km/h) de los datos de rueda del servicio Cycling Power del trainer.
 *
 * Mismas reglas que UtilCalculatorSpeedDistance, con su propio estado.
 */
public class UtilCalculatorSpeedDistancePower {

	private static final UtilCalculatorSpeedDistance.Calculo calculo = new UtilCalculatorSpeedDistance.Calculo();

	/**
	 * Olvida las muestras anteriores
	 */
	public static synchronized void reset() {
		calculo.reset();
	}

	/**
	 * Calcula la velocidad con una nueva muestra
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
}
