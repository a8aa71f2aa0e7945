/*
 * Sustituto de com.github.mikephil.charting.data.LineDataSet (MPAndroidChart 2.2.x, librería no
 * servida aquí). Solo los ajustes que hace SessionChartView; LineChart los lee al pintar.
 */
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.FillFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

/**
 * Conjunto de puntos pintado como una línea recta entre puntos consecutivos, con relleno opcional.
 */
public class LineDataSet implements ILineDataSet {

    /**
     * Forma de unir los puntos. Solo existe la unión recta, la única que se usa.
     */
    public enum Mode {
        LINEAR
    }

    private final List<Entry> mEntries;

    private Mode mMode = Mode.LINEAR;
    private int mColor = Color.BLACK;
    private int mFillColor = Color.BLACK;
    private int mFillAlpha = 255;
    private boolean mDrawFilled = false;
    private FillFormatter mFillFormatter;
    private boolean mDrawCircles = true;
    private boolean mDrawVerticalHighlight = true;
    private boolean mDrawHorizontalHighlight = true;

    /**
     * @param entries puntos, ordenados por índice X; la lista se usa tal cual (no se copia)
     * @param label   nombre del conjunto (este LineChart no pinta leyenda, así que no se guarda)
     */
    public LineDataSet(List<Entry> entries, String label) {
        mEntries = entries;
    }

    public void setMode(Mode mode) {
        mMode = mode;
    }

    public void setColor(int color) {
        mColor = color;
    }

    public void setFillColor(int color) {
        mFillColor = color;
    }

    public void setFillAlpha(int alpha) {
        mFillAlpha = alpha;
    }

    public void setDrawFilled(boolean filled) {
        mDrawFilled = filled;
    }

    public void setFillFormatter(FillFormatter formatter) {
        mFillFormatter = formatter;
    }

    public void setDrawCircles(boolean enabled) {
        mDrawCircles = enabled;
    }

    public void setDrawVerticalHighlightIndicator(boolean enabled) {
        mDrawVerticalHighlight = enabled;
    }

    public void setDrawHorizontalHighlightIndicator(boolean enabled) {
        mDrawHorizontalHighlight = enabled;
    }

    @Override
    public int getEntryCount() {
        return mEntries == null ? 0 : mEntries.size();
    }

    @Override
    public Entry getEntryForIndex(int index) {
        return mEntries.get(index);
    }

    @Override
    public Entry getEntryForXIndex(int xIndex) {
        for (int i = 0; i < getEntryCount(); i++) {
            if (mEntries.get(i).getXIndex() == xIndex) {
                return mEntries.get(i);
            }
        }
        return null;
    }

    @Override
    public int getColor() {
        return mColor;
    }

    @Override
    public boolean isDrawFilledEnabled() {
        return mDrawFilled;
    }

    @Override
    public int getFillColor() {
        return mFillColor;
    }

    @Override
    public int getFillAlpha() {
        return mFillAlpha;
    }

    @Override
    public FillFormatter getFillFormatter() {
        return mFillFormatter;
    }

    @Override
    public boolean isDrawCirclesEnabled() {
        return mDrawCircles;
    }

    @Override
    public boolean isVerticalHighlightIndicatorEnabled() {
        return mDrawVerticalHighlight;
    }

    @Override
    public boolean isHorizontalHighlightIndicatorEnabled() {
        return mDrawHorizontalHighlight;
    }
}
