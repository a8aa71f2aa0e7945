/*
 * Sustituto de com.github.mikephil.charting.components.ComponentBase (MPAndroidChart 2.2.x, librería
 * no servida aquí). Base común de leyenda y ejes: activado o no.
 */
package com.github.mikephil.charting.components;

/**
 * Parte de la gráfica que se puede activar o desactivar.
 */
public abstract class ComponentBase {

    private boolean mEnabled = true;

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isEnabled() {
        return mEnabled;
    }
}
