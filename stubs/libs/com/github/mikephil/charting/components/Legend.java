/*
 * Sustituto de com.github.mikephil.charting.components.Legend (MPAndroidChart 2.2.x, librería no
 * servida aquí). Solo setEnabled: este LineChart no pinta leyenda (la app la desactiva).
 */
package com.github.mikephil.charting.components;

/**
 * Leyenda de la gráfica.
 */
public class Legend extends ComponentBase {
}
