/*
 * Sustituto de com.github.mikephil.charting.formatter.FillFormatter (MPAndroidChart 2.2.x, librería
 * no servida aquí). SessionChartView lo da como lambda.
 */
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

/**
 * Decide hasta qué valor del eje Y baja el relleno de un conjunto de datos.
 */
public interface FillFormatter {

    float getFillLinePosition(ILineDataSet dataSet, LineDataProvider dataProvider);
}
