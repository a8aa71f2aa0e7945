package com.dalnonix.bkoolmobile.general;

/**
 * Clase con métodos ayudantes
 * Métodos de ayuda para Dalnonix Mobile
 */

public class BMUtils {
    /**
     * Devuelve la inclinación (Slope) dada la potencia (watios), velocidad y el peso (kg)
     *
     * @param watts potencia
     * @param speed velocidad
     * @param kg peso (kg)
     */
    public static double calculateSlope(double watts, double speed, int kg) {

        final int m = 8; // trainer Kg
        double mt = kg + m; // mt full player weight in Kg
        final double g = 9.81;
        final double Crr = 0.008; // RollingResistance
        final double C = 0.1527; // not wind

        // Returns a fraction, not a percent. E.g. 250 W, speed 8, 72 kg: mt 80, (31.25 - 6.28 -
        // 9.77) / 784.8 ≈ 0.019. A speed of zero gives infinity or NaN.
        return ((watts / speed) - Crr * mt * g - C * speed * speed) / (mt * g);
    }
}
