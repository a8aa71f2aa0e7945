/*
 * Sustituto de com.github.mikephil.charting.charts.LineChart (MPAndroidChart 2.2.x, librería no
 * servida aquí). Solo lo que llama SessionChartView. Pinta de verdad, en onDraw, la línea y el
 * relleno de cada conjunto de datos y el marcador del punto resaltado; no pinta ejes ni leyenda
 * (la app los desactiva) y no atiende gestos (la app los desactiva).
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

/**
 * Gráfica de líneas. Las posiciones X reparten el ancho útil entre las etiquetas X de los datos
 * (índice 0 al borde izquierdo, el último al derecho); el alto útil va del mínimo al máximo del eje
 * Y izquierdo. El área útil es la vista menos los márgenes de setViewPortOffsets.
 */
public class LineChart extends View implements LineDataProvider {

    private static final float LINE_WIDTH_DP = 1f;
    private static final float CIRCLE_RADIUS_DP = 4f;
    private static final float TEXT_SIZE_DP = 9f;

    private final Legend mLegend = new Legend();
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();

    private String mDescription;
    private float mOffsetLeft, mOffsetTop, mOffsetRight, mOffsetBottom;
    private boolean mTouchEnabled = true;
    private boolean mDragEnabled = true;
    private boolean mScaleEnabled = true;
    private boolean mPinchZoom = false;

    private LineData mData;
    private Highlight mHighlight;
    private MarkerView mMarkerView;
    private boolean mDrawMarkerViews = true;

    private final float mDensity;
    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mContentRect = new RectF();
    private final Path mPath = new Path();

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = context.getResources().getDisplayMetrics().density;
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeWidth(LINE_WIDTH_DP * mDensity);
        mFillPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setTextSize(TEXT_SIZE_DP * mDensity);
    }

    //------------------------------------------------------------------------------------------
    // Configuración

    /** Texto que se pinta abajo a la derecha; null o vacío = ninguno. */
    public void setDescription(String description) {
        mDescription = description;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    /** Márgenes (en píxeles) entre el borde de la vista y el área donde se pintan los datos. */
    public void setViewPortOffsets(float left, float top, float right, float bottom) {
        mOffsetLeft = left;
        mOffsetTop = top;
        mOffsetRight = right;
        mOffsetBottom = bottom;
    }

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        mScaleEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        mPinchZoom = enabled;
    }

    public void setMarkerView(MarkerView markerView) {
        mMarkerView = markerView;
    }

    /** Datos nuevos; el punto resaltado anterior se descarta. */
    public void setData(LineData data) {
        mData = data;
        mHighlight = null;
    }

    @Override
    public LineData getLineData() {
        return mData;
    }

    /** Resalta un punto (null = ninguno). */
    public void highlightValue(Highlight highlight) {
        mHighlight = highlight;
    }

    /** Si se pinta el marcador sobre el punto resaltado. */
    public void setDrawMarkerViews(boolean enabled) {
        mDrawMarkerViews = enabled;
    }

    //------------------------------------------------------------------------------------------
    // Pintado

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mData == null) {
            return;
        }

        mContentRect.set(mOffsetLeft, mOffsetTop, getWidth() - mOffsetRight, getHeight() - mOffsetBottom);
        if (mContentRect.width() <= 0 || mContentRect.height() <= 0) {
            return;
        }
        calculateYRange();

        // Los datos no salen del área útil (más el grosor de la línea)
        float lineWidth = mLinePaint.getStrokeWidth();
        canvas.save();
        canvas.clipRect(mContentRect.left - lineWidth, mContentRect.top - lineWidth,
                mContentRect.right + lineWidth, mContentRect.bottom + lineWidth);
        for (ILineDataSet dataSet : mData.getDataSets()) {
            drawDataSet(canvas, dataSet);
        }
        canvas.restore();

        drawHighlight(canvas);

        if (mDescription != null && !mDescription.isEmpty()) {
            mTextPaint.setColor(Color.GRAY);
            mTextPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(mDescription, getWidth() - mOffsetRight, getHeight() - mOffsetBottom - mTextPaint.descent(), mTextPaint);
        }
    }

    /** Rango del eje Y izquierdo a partir de los valores de todos los conjuntos. */
    private void calculateYRange() {
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        for (ILineDataSet dataSet : mData.getDataSets()) {
            for (int i = 0; i < dataSet.getEntryCount(); i++) {
                float val = dataSet.getEntryForIndex(i).getVal();
                min = Math.min(min, val);
                max = Math.max(max, val);
            }
        }
        if (min > max) {
            min = 0f;
            max = 0f;
        }
        mAxisLeft.calculate(min, max);
    }

    private float xPosition(int xIndex) {
        int count = mData.getXValCount();
        if (count <= 1) {
            return mContentRect.left;
        }
        return mContentRect.left + mContentRect.width() * xIndex / (count - 1);
    }

    private float yPosition(float val) {
        float min = mAxisLeft.getAxisMinimum();
        float max = mAxisLeft.getAxisMaximum();
        return mContentRect.bottom - mContentRect.height() * (val - min) / (max - min);
    }

    private void drawDataSet(Canvas canvas, ILineDataSet dataSet) {
        int count = dataSet.getEntryCount();
        if (count == 0) {
            return;
        }

        // Relleno: de la línea hasta el valor que da el FillFormatter, dentro del rango del eje
        if (dataSet.isDrawFilledEnabled()) {
            float fillVal = dataSet.getFillFormatter() != null
                    ? dataSet.getFillFormatter().getFillLinePosition(dataSet, this)
                    : mAxisLeft.getAxisMinimum();
            fillVal = Math.max(mAxisLeft.getAxisMinimum(), Math.min(mAxisLeft.getAxisMaximum(), fillVal));
            float fillY = yPosition(fillVal);

            mPath.reset();
            mPath.moveTo(xPosition(dataSet.getEntryForIndex(0).getXIndex()), fillY);
            for (int i = 0; i < count; i++) {
                Entry e = dataSet.getEntryForIndex(i);
                mPath.lineTo(xPosition(e.getXIndex()), yPosition(e.getVal()));
            }
            mPath.lineTo(xPosition(dataSet.getEntryForIndex(count - 1).getXIndex()), fillY);
            mPath.close();

            mFillPaint.setColor(dataSet.getFillColor());
            mFillPaint.setAlpha(dataSet.getFillAlpha());
            canvas.drawPath(mPath, mFillPaint);
        }

        // Línea recta entre puntos consecutivos
        mLinePaint.setColor(dataSet.getColor());
        mPath.reset();
        for (int i = 0; i < count; i++) {
            Entry e = dataSet.getEntryForIndex(i);
            if (i == 0) {
                mPath.moveTo(xPosition(e.getXIndex()), yPosition(e.getVal()));
            } else {
                mPath.lineTo(xPosition(e.getXIndex()), yPosition(e.getVal()));
            }
        }
        canvas.drawPath(mPath, mLinePaint);

        // Círculos y valores de cada punto
        if (dataSet.isDrawCirclesEnabled() || mData.isDrawValuesEnabled()) {
            mFillPaint.setColor(dataSet.getColor());
            mTextPaint.setColor(dataSet.getColor());
            mTextPaint.setTextAlign(Paint.Align.CENTER);
            for (int i = 0; i < count; i++) {
                Entry e = dataSet.getEntryForIndex(i);
                float x = xPosition(e.getXIndex());
                float y = yPosition(e.getVal());
                if (dataSet.isDrawCirclesEnabled()) {
                    canvas.drawCircle(x, y, CIRCLE_RADIUS_DP * mDensity, mFillPaint);
                }
                if (mData.isDrawValuesEnabled()) {
                    canvas.drawText(String.valueOf(e.getVal()), x, y - CIRCLE_RADIUS_DP * mDensity, mTextPaint);
                }
            }
        }
    }

    /** Líneas de resalte y marcador del punto resaltado, si el conjunto tiene ese índice X. */
    private void drawHighlight(Canvas canvas) {
        if (mHighlight == null) {
            return;
        }
        ILineDataSet dataSet = mData.getDataSetByIndex(mHighlight.getDataSetIndex());
        Entry entry = dataSet != null ? dataSet.getEntryForXIndex(mHighlight.getXIndex()) : null;
        if (entry == null) {
            return;
        }
        float x = xPosition(entry.getXIndex());
        float y = yPosition(entry.getVal());

        mLinePaint.setColor(dataSet.getColor());
        if (dataSet.isVerticalHighlightIndicatorEnabled()) {
            canvas.drawLine(x, mContentRect.top, x, mContentRect.bottom, mLinePaint);
        }
        if (dataSet.isHorizontalHighlightIndicatorEnabled()) {
            canvas.drawLine(mContentRect.left, y, mContentRect.right, y, mLinePaint);
        }

        if (mDrawMarkerViews && mMarkerView != null) {
            mMarkerView.refreshContent(entry, mHighlight);
            mMarkerView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            mMarkerView.layout(0, 0, mMarkerView.getMeasuredWidth(), mMarkerView.getMeasuredHeight());

            canvas.save();
            canvas.translate(x + mMarkerView.getXOffset(x), y + mMarkerView.getYOffset(y));
            mMarkerView.draw(canvas);
            canvas.restore();
        }
    }
}
