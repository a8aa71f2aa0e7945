/*
 * Sustituto de com.github.mikephil.charting.components.MarkerView (MPAndroidChart 2.2.x, librería
 * no servida aquí). Vista que LineChart pinta sobre el punto resaltado.
 */
package com.github.mikephil.charting.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

/**
 * Marcador de un punto resaltado. Infla su layout dentro de sí mismo; LineChart lo mide, le pide
 * que se actualice (refreshContent) y lo pinta en el punto desplazado por getXOffset/getYOffset.
 */
public abstract class MarkerView extends RelativeLayout {

    public MarkerView(Context context, int layoutResource) {
        super(context);
        LayoutInflater.from(context).inflate(layoutResource, this);
    }

    /** Actualiza el contenido del marcador para el punto que se va a pintar. */
    public abstract void refreshContent(Entry e, Highlight highlight);

    /** Desplazamiento horizontal del marcador respecto al punto (en píxeles). */
    public abstract int getXOffset(float xpos);

    /** Desplazamiento vertical del marcador respecto al punto (en píxeles). */
    public abstract int getYOffset(float ypos);
}
