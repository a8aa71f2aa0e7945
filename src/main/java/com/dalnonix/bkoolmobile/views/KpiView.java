/*
 * Tile showing one live indicator: its name, unit, icon and current value, plus a zone icon for
 * power and a colour cue for speed. An attribute picks the big or small layout at construction.
 * loadIndicator then sets the fixed labels, and loadRecord fills in the value from each session
 * sample. refreshData swaps the indicator and also tells the KpiListener.
 */
package com.dalnonix.bkoolmobile.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalnonix.bkoolmobile.R;
import com.dalnonix.bkoolmobile.beans.BMIndicator;
import com.dalnonix.bkoolmobile.beans.BMSessionValues;
import com.dalnonix.registrousuarios.bean.DalnonixUserZone;

import java.util.List;

public class KpiView extends RelativeLayout {

    public interface KpiListener {
        void onIndicatorChanged(KpiView kpi, BMIndicator indicator);
    }

    private KpiListener mListener;

    private ImageView ivCircle;
    TextView tvValue;
    TextView tvKpi;
    ImageView ivZone;
    TextView tvSubtitle;
    ImageView ivIndicator;

    private BMIndicator mIndicator;
    /**
     * Read from the kpiBig attribute. It picks the layout inflated in init, so it only matters
     * before init runs.
     */
    private boolean mKpiBig = false;

    /**
     * Without attributes, mKpiBig stays false and the small layout is used.
     */
    public KpiView(Context context) {
        super(context);
        init(context);
    }

    public KpiView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // initAttrs must run before init, since init inflates the layout chosen by mKpiBig.
        initAttrs(attrs);
        init(context);
    }

    public KpiView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(attrs);
        init(context);
    }

    private void initAttrs(AttributeSet attrs){
        // The TypedArray is recycled in finally, so it is returned even if reading the attribute
        // fails.
        TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.kpi,
                0, 0);

        try {
            mKpiBig = a.getBoolean(R.styleable.kpi_kpiBig, false);
        } finally {
            a.recycle();
        }
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(mKpiBig ? R.layout.view_kpi_big : R.layout.view_kpi_small, this);

        ivCircle = (ImageView) findViewById(R.id.ivCircle);
        tvValue = (TextView) findViewById(R.id.tvValue);
        tvKpi = (TextView) findViewById(R.id.tvKpi);
        ivZone = (ImageView) findViewById(R.id.ivZone);
        tvSubtitle = (TextView) findViewById(R.id.tvSubtitle);
        ivIndicator = (ImageView) findViewById(R.id.ivIndicator);

    }

    public void config(KpiListener listener){
        mListener = listener;
    }

    public BMIndicator getIndicator(){
        return mIndicator;
    }

    /**
     * Must be called before loadRecord, which reads mIndicator.
     */
    public void loadIndicator(BMIndicator indicator){
        mIndicator = indicator;
        fillView();
    }

    private void fillView(){
        tvKpi.setText(mIndicator.getName());
        tvSubtitle.setText(mIndicator.getMeasure());
        ivIndicator.setImageDrawable(ContextCompat.getDrawable(getContext(), mIndicator.getIconRKpi()));
        // Resets the value to the empty placeholder until loadRecord supplies a sample.
        tvValue.setText(getContext().getString(R.string.KPI_VALUE_NONE));
    }

    /**
     * Same as loadIndicator, but also notifies the listener, if one is set, with this view and the
     * new indicator.
     */
    public void refreshData(BMIndicator indicator){
        loadIndicator(indicator);
        if (mListener != null){
            mListener.onIndicatorChanged(KpiView.this, indicator);
        }
    }

    public void loadRecord(BMSessionValues recordValues, List<DalnonixUserZone> zones, List<DalnonixUserZone> zonesAux){
        // The indicator formats the value from the sample; every id updates tvValue here.
        tvValue.setText(mIndicator.getValueFormatted(recordValues, getContext()));

        // Only the power indicator updates the zone icon; other ids leave ivZone unchanged.
        if (mIndicator.getId() == BMIndicator.ID_POWER){
            ivZone.setImageResource(BMIndicator.getZoneResource(recordValues.getPower(), zones));
        }

        // Text colour is set only for the speed indicator: blue when the sample is virtual speed,
        // white otherwise. Other ids keep whatever colour was applied last.
        if (mIndicator.getId() == BMIndicator.ID_SPEED) {
            if (recordValues.getSample().isVirtualSpeed()) {
                tvValue.setTextColor(ActivityCompat.getColor(getContext(), R.color.blueDalnonix));
            } else {
                tvValue.setTextColor(ActivityCompat.getColor(getContext(), R.color.white));
            }
        }
    }

}
