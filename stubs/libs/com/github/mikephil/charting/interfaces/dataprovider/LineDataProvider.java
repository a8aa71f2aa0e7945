/*
 * Sustituto de com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider
 * (MPAndroidChart 2.2.x, librería no servida aquí). La gráfica que se pasa al FillFormatter.
 */
package com.github.mikephil.charting.interfaces.dataprovider;

import com.github.mikephil.charting.data.LineData;

/**
 * Gráfica que contiene los datos de líneas.
 */
public interface LineDataProvider {

    LineData getLineData();
}
