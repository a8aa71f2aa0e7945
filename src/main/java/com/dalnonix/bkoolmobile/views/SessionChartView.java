package com.dalnonix.bkoolmobile.views;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dalnonix.bkoolmobile.R;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Clase para contener de manera autónoma el gráfico de la sesión especialmente para poder
 * reutilizar el mismo gráfico en las diferentes pantallas independientemente de la configuración.
 *
 */

public class SessionChartView extends FrameLayout {

    // Posición actual de la gráfica (hasta dónde se han añadido valores)
    private int offset = 0;

    // Contador de valores máximo (cada valor representa una fila del conjunto de muestras )
    private int mNumValues;

    // Valor mínimo que se mostrará en la gráfica
    private int mMinValue;

    // Valor máximo que se mostrará en la gráfica
    private int mMaxValue;

    // Limite de cambio entre valores consecutivos indicado en initChart
    private int mLimitChange;

    // Valor de color de pintura del gráfico
    private int rColor;

    // Datos de la gráfica
    private List<Entry> mEntries;
    /**
     * A second set drawn in the graph background colour over the slots not yet filled.
     */
    private List<Entry> mEntriesWhite;
    private String[] xValues;

    // Posición donde se quiere que aparezca una flag
    private int mFlagPosition;

    LineChart chartView;

    public SessionChartView(Context context) {
        super(context);
        init(context);
    }

    public SessionChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SessionChartView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context){
        LayoutInflater.from(context).inflate(R.layout.view_session_chart, this);
        chartView = (LineChart) findViewById(R.id.chartView);
    }

    /**Metodo que debe ser llamado antes de ser utilizado, para generar todos los valores
     * que se necesitan para configurar la gráfica
     * @param aNumValues  recibiendo un int conel valor de los valores a mostrar en el grafico
     * @param aMinValue recibiendo un int con el valor mínimo
     * @param aMaxValue recibiendo un int con el valor máximo
     * @param aLimitChange recibiendo  un int con los cambios o incrementos / decrementos máximos de un valor con
     *                     respecto al anterior.
     * */
    public void initChart(int aNumValues, int aMinValue, int aMaxValue, int aLimitChange, int aIdColor, int aFlagPosition){

        mNumValues = aNumValues;
        mMinValue = aMinValue;
        mMaxValue = aMaxValue;
        mLimitChange = aLimitChange;
        rColor = aIdColor;
        // aFlagPosition is 1-based, and the stored index is 0-based.
        mFlagPosition = aFlagPosition - 1;

        // offset goes back to 0 before the first redraw, so a chart used before starts empty.
        offset = 0;
        configureChart();
        initChart();
        initChartValues();
        refreshData();
    }

    private void configureChart() {

        // Configuramos la gráfica
        chartView.setDescription(null);
        chartView.getLegend().setEnabled(false);
        int margin = getContext().getResources().getDimensionPixelSize(R.dimen.marginBig);
        chartView.setViewPortOffsets(margin, margin, margin, 0);
        chartView.setTouchEnabled(false);
        chartView.setDragEnabled(false);
        chartView.setScaleEnabled(false);
        chartView.setPinchZoom(false);
    }

    private void initChart(){

        // Deshabilitamos el eje de las X
        chartView.getXAxis().setEnabled(false);

        // Deshabilitamos el eje de las Y derecha
        chartView.getAxisRight().setEnabled(false);

        // Obtenemos el eje Y izquierda y lo configuramos
        YAxis yLeft = chartView.getAxisLeft();
        yLeft.setEnabled(false);
        yLeft.setSpaceTop(0);
        yLeft.setSpaceBottom(0);
        updateYLimits();

        // Marcador para mostrar la flag en una posición concreta
        FlagMarkerView markerView = new FlagMarkerView(getContext(), R.layout.view_session_chart_flag_marker);
        chartView.setMarkerView(markerView);
    }

    /**
     * The axis range starts at the configured limits and only widens to fit entry values. Unfilled
     * slots hold 0, so once addData runs, a positive mMinValue is pulled down to 0.
     */
    private void updateYLimits() {

        float mYMin = mMinValue;
        float mYMax = mMaxValue;

        if(mEntries != null) {
            for (Entry entry : mEntries) {
                float value = entry.getVal();
                if (value > mYMax) {
                    mYMax = value;
                } else if (value < mYMin) {
                    mYMin = value;
                }
            }
        }

        YAxis yLeft = chartView.getAxisLeft();
        yLeft.setAxisMinValue(mYMin);
        yLeft.setAxisMaxValue(mYMax);
    }

    /**Metodo de generación de los valores / filas de muestras de la gráfica.
     * Los valores se asignan internamente en los atributos xValues, mEntries y mEntriesWhite
     * */
    private void initChartValues(){

        // Every slot starts at 0, and its x index equals its position in the list.
        xValues = new String[mNumValues];
        mEntries = new ArrayList<>(mNumValues);
        mEntriesWhite = new ArrayList<>(mNumValues);

        for(int i = 0; i < mNumValues; i++){
            xValues[i] = String.valueOf(i);
            mEntries.add(new Entry(0f, i));
            mEntriesWhite.add(new Entry(0f, i));
        }
    }

    /**Metodo para configurar valores y apariencia de la gráfica
     * @param contex recibiendo un context para el uso de los recursos onda:  color de grafica , trama de la grafica
     * @param entries recibiendo una List<Entry> que es un conjunto de valores, como hemos traducido en initChartValues()
     * @param labels recibioendo un String[] que representa a todos los valores. (numero de subdivisiones que se representan)
     * @return devuelve un LineData con la configuración
     */
    private LineData makeLineDataLinear(Context contex, List<Entry> entries, List<Entry> entriesWhite, String[] labels){
        LineDataSet ds1 = new LineDataSet(entries, null);
        ds1.setDrawFilled(true);
        // The fill goes down to y = 0 whatever the axis minimum is.
        ds1.setFillFormatter((dataSet, dataProvider) -> 0f);
        ds1.setMode(LineDataSet.Mode.LINEAR);
        ds1.setColor(ContextCompat.getColor(contex, rColor));
        ds1.setFillColor(ContextCompat.getColor(contex, rColor));
        ds1.setFillAlpha(255);
        ds1.setDrawCircles(false);
        ds1.setDrawHorizontalHighlightIndicator(false);
        ds1.setDrawVerticalHighlightIndicator(false);

        List<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(ds1);

        // The overlay is drawn only while the chart is not yet full. Once the chart scrolls, every
        // slot holds real data.
        if(offset < mNumValues){
            LineDataSet ds2 = new LineDataSet(entriesWhite, null);
            ds2.setDrawFilled(true);
            ds2.setFillFormatter((dataSet, dataProvider) -> 0f);
            ds2.setMode(LineDataSet.Mode.LINEAR);
            ds2.setColor(ContextCompat.getColor(contex, R.color.graph_background));
            ds2.setFillColor(ContextCompat.getColor(contex, R.color.graph_background));
            ds2.setFillAlpha(255);
            ds2.setDrawCircles(false);
            ds2.setDrawHorizontalHighlightIndicator(false);
            ds2.setDrawVerticalHighlightIndicator(false);
            dataSets.add(ds2);
        }

        LineData dataGraph = new LineData(labels, dataSets);
        dataGraph.setDrawValues(false);

        return dataGraph;
    }

    /**Añade un valor a la gráfica avanzando un número de posiciones desde la actual.
     * @param aValue valor que se va a pintar
     * @param aIncrement número de posiciones que se avanza desde la posición actual
     *
     * */
    public void addDataIncrement(float aValue, int aIncrement){
        // aIncrement is relative. addDataIncrement(v, 2) at offset 5 is the same as addData(v, 7).
        addData(aValue, (offset + aIncrement));
    }

    /** modifica el valor del punto y crea el nuevo punto en la grafica mediante dos parámetros
     * int para saber la posicion y el otro para el valor.
     * @param aValue valor del punto  y le valor que se va a pintar.
     * @param aPosition posicion del punto en la que se pintara la grafica
     *
     * */
    public void addData(float aValue, int aPosition) {

        try {
            if (mEntries == null) {
                return;
            }

            if (offset < mNumValues) {
                // Every skipped slot takes aValue, which draws a flat step. Example: offset 3 and
                // aPosition 6 set slots 3, 4 and 5, and offset becomes 6.
                while (offset < aPosition && offset < mNumValues) {
                    mEntries.get(offset).setVal(aValue);
                    offset++;
                }
            }

            // Controlamos si se ha superado el limite de puntos máximos a mostrar y de ser
            // así vamos reajustando todos los resultados anteriores.
            // A jump of a whole window or more replaces every slot.
            int indexAux = Math.min(mNumValues, Math.max(0, aPosition - offset));
            if (indexAux > 0) {
                for (int i = indexAux, j = 0; i < mNumValues; i++, j++) {
                    mEntries.get(j).setVal(mEntries.get(i).getVal());
                }

                for (int i = mNumValues - indexAux; i < mNumValues; i++) {
                    mEntries.get(i).setVal(aValue);
                }

                offset = aPosition;
            }

            updateYLimits();

            // Leading overlay entries are dropped so the overlay starts at x = offset - 1.
            // Example: with 10 slots and offset 4, the kept entries are x = 3 to 9. Because it is
            // drawn after the coloured set, it hides that set's fall to the zeros ahead.
            if (offset < mNumValues && mEntriesWhite.size() > 0) {

                int max = mNumValues - offset + 1;
                while (mEntriesWhite.size() > max && mEntriesWhite.size() > 0) {
                    mEntriesWhite.remove(0);
                }

                for (int i = 0; i < mEntriesWhite.size(); i++) {
                    mEntriesWhite.get(i).setVal(aValue);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The chart is redrawn even when the update threw.
        refreshData();
    }

    /**Regenera la gráfica con los datos y valores que se le entregan.
     * */
    private void refreshData(){

        LineData data = makeLineDataLinear(getContext(), mEntries, mEntriesWhite, xValues);
        chartView.setData(data);

        // A flag inside the window stays at its index. A flag past the window appears only after
        // scrolling, and then moves left with the data. Example: 10 slots, flag index 12 and
        // offset 15 give 10 - 3 = 7.
        int flagIndex = mFlagPosition >= mNumValues
                ? (offset > mNumValues
                    ? mNumValues - (offset - mFlagPosition)
                    : 0)
                : mFlagPosition;

        // Index 0 is never flagged, nor the next position past the last slot.
        if(flagIndex > 0 && flagIndex < mNumValues) {
            // Dataset 1 is the overlay, used while the flag lies ahead of the current position.
            Highlight highlight = new Highlight(flagIndex, (mFlagPosition > offset) ? 1 : 0);
            chartView.highlightValue(highlight);
            chartView.setDrawMarkerViews(true);
        }else{
            chartView.setDrawMarkerViews(false);
        }

        chartView.invalidate(); // refresh
    }

    /**
     * Marcador para indicar una marca concreta sobre la gráfica
     */
    private class FlagMarkerView extends MarkerView {

        private ImageView ivFlag;

        public FlagMarkerView(Context context, int layoutResource) {
            super(context, layoutResource);

            ivFlag = (ImageView) findViewById(R.id.ivFlag);
            // Only the blueDalnonix colour gets the blue flag; every other colour gets the orange
            // one.
            ivFlag.setImageResource(rColor == R.color.blueDalnonix ? R.drawable.ic_flag_blue : R.drawable.ic_flag_orange);
        }

        @Override
        public int getXOffset(float xpos) {
            return 0;
        }

        @Override
        public int getYOffset(float ypos) {
            // The marker's bottom edge sits on the point, so the flag is drawn above it.
            return -getHeight();
        }

        @Override
        public void refreshContent(Entry entry, Highlight highlight) {
            // Nothing to do here.
        }
    }
}
