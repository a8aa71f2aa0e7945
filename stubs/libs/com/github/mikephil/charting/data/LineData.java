/*
 * Sustituto de com.github.mikephil.charting.data.LineData (MPAndroidChart 2.2.x, librería no servida
 * aquí). Las etiquetas del eje X y los conjuntos de líneas que pinta LineChart.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Datos de una gráfica de líneas. El número de etiquetas X fija cuántas posiciones tiene el eje X.
 */
public class LineData {

    private final String[] mXVals;
    private final List<ILineDataSet> mDataSets;
    private boolean mDrawValues = true;

    public LineData(String[] xVals, List<ILineDataSet> dataSets) {
        mXVals = xVals != null ? xVals : new String[0];
        mDataSets = dataSets != null ? dataSets : new ArrayList<ILineDataSet>();
    }

    /** Si se pinta el valor de cada punto encima de él. */
    public void setDrawValues(boolean enabled) {
        mDrawValues = enabled;
    }

    public boolean isDrawValuesEnabled() {
        return mDrawValues;
    }

    public int getXValCount() {
        return mXVals.length;
    }

    public List<ILineDataSet> getDataSets() {
        return mDataSets;
    }

    /** Conjunto en esa posición, o null si no existe. */
    public ILineDataSet getDataSetByIndex(int index) {
        return (index >= 0 && index < mDataSets.size()) ? mDataSets.get(index) : null;
    }
}
