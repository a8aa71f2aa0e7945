/*
 * Sustituto de com.github.mikephil.charting.interfaces.datasets.ILineDataSet (MPAndroidChart 2.2.x,
 * librería no servida aquí). Lo que LineChart lee de cada conjunto de datos para pintarlo.
 */
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.FillFormatter;

/**
 * Conjunto de puntos que se pinta como una línea, con relleno opcional.
 */
public interface ILineDataSet {

    int getEntryCount();

    Entry getEntryForIndex(int index);

    /** Punto con ese índice del eje X, o null si el conjunto no lo tiene. */
    Entry getEntryForXIndex(int xIndex);

    int getColor();

    boolean isDrawFilledEnabled();

    int getFillColor();

    /** Opacidad del relleno, de 0 a 255. */
    int getFillAlpha();

    /** Da la altura (valor del eje Y) hasta la que baja el relleno; null = mínimo del eje. */
    FillFormatter getFillFormatter();

    boolean isDrawCirclesEnabled();

    boolean isVerticalHighlightIndicatorEnabled();

    boolean isHorizontalHighlightIndicatorEnabled();
}
