/*
 * Sustituto de com.github.mikephil.charting.components.XAxis (MPAndroidChart 2.2.x, librería no
 * servida aquí). Solo setEnabled: este LineChart no pinta el eje X (la app lo desactiva).
 */
package com.github.mikephil.charting.components;

/**
 * Eje X de la gráfica.
 */
public class XAxis extends ComponentBase {
}
