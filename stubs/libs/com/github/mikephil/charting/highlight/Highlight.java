/*
 * Sustituto de com.github.mikephil.charting.highlight.Highlight (MPAndroidChart 2.2.x, librería no
 * servida aquí). Un punto resaltado: posición X y conjunto de datos.
 */
package com.github.mikephil.charting.highlight;

/**
 * Punto resaltado de la gráfica, donde LineChart pinta el marcador.
 */
public class Highlight {

    private final int mXIndex;
    private final int mDataSetIndex;

    public Highlight(int xIndex, int dataSetIndex) {
        mXIndex = xIndex;
        mDataSetIndex = dataSetIndex;
    }

    public int getXIndex() {
        return mXIndex;
    }

    public int getDataSetIndex() {
        return mDataSetIndex;
    }
}
