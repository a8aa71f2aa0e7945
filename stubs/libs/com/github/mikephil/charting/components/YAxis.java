/*
 * Sustituto de com.github.mikephil.charting.components.YAxis (MPAndroidChart 2.2.x, librería no
 * servida aquí). Da a LineChart el rango vertical; las líneas del eje no se pintan (la app lo
 * desactiva).
 */
package com.github.mikephil.charting.components;

/**
 * Eje Y de la gráfica: su mínimo y máximo, fijados o sacados de los datos.
 */
public class YAxis extends ComponentBase {

    // Espacio extra (en % del rango) que se añade arriba / abajo cuando el límite sale de los datos
    private float mSpaceTop = 10f;
    private float mSpaceBottom = 10f;

    private boolean mCustomMin = false;
    private boolean mCustomMax = false;
    private float mAxisMinValue;
    private float mAxisMaxValue;

    // Rango calculado por calculate()
    private float mAxisMinimum = 0f;
    private float mAxisMaximum = 1f;

    public void setSpaceTop(float percent) {
        mSpaceTop = percent;
    }

    public void setSpaceBottom(float percent) {
        mSpaceBottom = percent;
    }

    public void setAxisMinValue(float min) {
        mCustomMin = true;
        mAxisMinValue = min;
    }

    public void setAxisMaxValue(float max) {
        mCustomMax = true;
        mAxisMaxValue = max;
    }

    /**
     * Calcula el rango del eje. Un límite fijado se usa tal cual; si no, se toma el de los datos
     * con su espacio extra. Un rango vacío se abre a una unidad por encima.
     */
    public void calculate(float dataMin, float dataMax) {
        float min = mCustomMin ? mAxisMinValue : dataMin;
        float max = mCustomMax ? mAxisMaxValue : dataMax;
        float range = Math.abs(max - min);

        if (!mCustomMin) {
            min -= range * mSpaceBottom / 100f;
        }
        if (!mCustomMax) {
            max += range * mSpaceTop / 100f;
        }
        if (max <= min) {
            max = min + 1f;
        }
        mAxisMinimum = min;
        mAxisMaximum = max;
    }

    public float getAxisMinimum() {
        return mAxisMinimum;
    }

    public float getAxisMaximum() {
        return mAxisMaximum;
    }
}
