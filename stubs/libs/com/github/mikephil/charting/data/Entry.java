/*
 * Sustituto de com.github.mikephil.charting.data.Entry (MPAndroidChart 2.2.x, librería no servida
 * aquí). Solo lo que usa SessionChartView: un valor y su posición en el eje X.
 */
package com.github.mikephil.charting.data;

/**
 * Punto de la gráfica: un valor (eje Y) en una posición (índice del eje X).
 */
public class Entry {

    private float mVal;
    private final int mXIndex;

    public Entry(float val, int xIndex) {
        mVal = val;
        mXIndex = xIndex;
    }

    public float getVal() {
        return mVal;
    }

    public void setVal(float val) {
        mVal = val;
    }

    public int getXIndex() {
        return mXIndex;
    }

    @Override
    public String toString() {
        return "Entry{xIndex=" + mXIndex + ", val=" + mVal + '}';
    }
}
