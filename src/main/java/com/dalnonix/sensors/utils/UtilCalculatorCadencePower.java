package com.dalnonix.sensors.utils;

/**
 * Calculo de la cadencia (rpm) de los datos de biela del servicio Cycling Power del trainer.
 *
 * Mismas reglas que UtilCalculatorCadence, con su propio estado.
 */
public class UtilCalculatorCadencePower {

	private static final UtilCalculatorCadence.Calculo calculo = new UtilCalculatorCadence.Calculo();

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
}
