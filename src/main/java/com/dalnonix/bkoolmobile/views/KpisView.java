/*
 * Hosts four KPI views (top, left, right, bottom) that are inflated from one layout and sized on
 * each size change. Taps on a KPI are forwarded to a KpisClickListener along with the stored
 * indicator ids. When a KPI reports a new indicator, its id is saved for that slot and the
 * listener is told the slot number. loadIndicators builds six power zones from the user's FTP and
 * gives each KPI its saved indicator. loadRecord passes session values and those zones to all four
 * KPIs, so loadIndicators should run first, and config must run before any indicator change can
 * reach the listener.
 */
package com.dalnonix.bkoolmobile.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.dalnonix.bkoolmobile.R;
import com.dalnonix.bkoolmobile.beans.BMIndicator;
import com.dalnonix.bkoolmobile.beans.BMSessionValues;
import com.dalnonix.bkoolmobile.general.ModelUtils;
import com.dalnonix.bkoolmobile.general.UtilDalnonix;
import com.dalnonix.registrousuarios.bean.DalnonixUser;
import com.dalnonix.registrousuarios.bean.DalnonixUserZone;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clase para manejar los 4 kpi’s de la sesión. Infla la vista que los contiene y les pasa los
 * indicadores y los valores necesarios para que se carguen.
 */

public class KpisView extends RelativeLayout {

    /**
     * Fractions applied in onSizeChanged. For a 1000x800 view the shorter side is 800, so the top
     * KPI becomes 480 px square and the left and right KPIs get 112 px bottom margins.
     */
    private static final double KPI_BIG_SIZE = 0.60;            // Tamaño del kpi grande (% del lado menor)
    private static final double KPI_SMALL_SIDE_MARGIN = 0.14;   // Margen de los kpi laterales (% del lado menor)
    private static final double KPI_SMALL_WIDTH = 0.40;         // Ancho máximo de los kpi pequeños (% del ancho)
    private static final double KPI_SMALL_HEIGHT = 0.43;        // Alto máximo de los kpi pequeños (% del alto)

    /**
     * The slot numbers that mKpiListener passes to onChangeIndicators.
     */
    public static final int KPI_TOP = 0;
    public static final int KPI_LEFT = 1;
    public static final int KPI_RIGHT = 2;
    public static final int KPI_BOTTOM = 3;


    /**
     * May be null: every click and indicator-change path checks it first and does nothing without
     * it.
     */
    private KpisClickListener clickListener;

    //Definicion de las Vistas
    private KpiView kpiTop, kpiLeft, kpiRight, kpiBottom;

    private boolean mEditingMode = false;
    /**
     * Pixel value used as a negative margin on the left and right KPIs. It stays 0 in the layout
     * editor preview because init skips reading resources there.
     */
    private int mKpiCircleMargin;

    //Usuario de Dalnonix
    private DalnonixUser mUser;
    /**
     * Both lists are null until loadIndicators replaces them on each call. In the code shown,
     * nothing ever adds to heartRateZones, so it stays an empty list.
     */
    private List<DalnonixUserZone> powerZones;
    private List<DalnonixUserZone> heartRateZones;

    /**
     * Slots are found by reference comparison with the four children. A KPI outside these four is
     * ignored. The new indicator id is saved only when a listener is set, and it is saved before
     * the listener is notified.
     */
    private KpiView.KpiListener mKpiListener = new KpiView.KpiListener() {
        @Override
        public void onIndicatorChanged(KpiView kpiView, BMIndicator ind) {
            if(clickListener != null){
                if(kpiView==kpiTop) {
                    UtilDalnonix.setIndicadorTop(getContext(),ind.getId());
                    clickListener.onChangeIndicators(KPI_TOP,ind);
                }else if(kpiView==kpiLeft){
                    UtilDalnonix.setIndicadorLeft(getContext(),ind.getId());
                    clickListener.onChangeIndicators(KPI_LEFT,ind);
                }else if(kpiView==kpiRight){
                    UtilDalnonix.setIndicadorRight(getContext(),ind.getId());
                    clickListener.onChangeIndicators(KPI_RIGHT,ind);
                }else if(kpiView==kpiBottom){
                    UtilDalnonix.setIndicadorBottom(getContext(),ind.getId());
                    clickListener.onChangeIndicators(KPI_BOTTOM,ind);
                }

            }
        }
    };


    public KpisView(Context context) {
        super(context);
        init(context);
    }

    public KpisView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public KpisView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context){
        //Inflo la vista
        LayoutInflater.from(context).inflate(R.layout.view_kpis, this);

        // These must be found before the click handlers below, which capture the fields.
        kpiTop = findViewById(R.id.kpiTop);
        kpiLeft = findViewById(R.id.kpiLeft);
        kpiRight = findViewById(R.id.kpiRight);
        kpiBottom = findViewById(R.id.kpiBottom);

        kpiTop.setOnClickListener(v -> {
            if(clickListener != null) {
                // The indicator array is read again on every tap, so it reflects the latest saved
                // choices.
                clickListener.onClickListenerKpi(kpiTop,UtilDalnonix.getIndicators(getContext()));
            }
        });

        kpiLeft.setOnClickListener(v -> {
            if(clickListener != null) {
                clickListener.onClickListenerKpi(kpiLeft,UtilDalnonix.getIndicators(getContext()));
            }
        });

        kpiRight.setOnClickListener(v -> {
            if(clickListener != null) {
                clickListener.onClickListenerKpi(kpiRight,UtilDalnonix.getIndicators(getContext()));
            }
        });

        kpiBottom.setOnClickListener(v -> {
            if(clickListener != null) {
                clickListener.onClickListenerKpi(kpiBottom,UtilDalnonix.getIndicators(getContext()));
            }
        });

        // isInEditMode is true in the layout editor preview, where resource lookups are skipped.
        if(!isInEditMode()) {
            mKpiCircleMargin = context.getResources().getDimensionPixelSize(R.dimen.kpiCircleMargin);
        }
    }

    /**
     * Only here do the children receive mKpiListener, so indicator changes are not reported before
     * this call.
     */
    public void config(boolean aMode){

        kpiTop.config(mKpiListener);
        kpiLeft.config(mKpiListener);
        kpiRight.config(mKpiListener);
        kpiBottom.config(mKpiListener);

        mEditingMode = aMode;
    }

    /**Carga los indicadores de cada KPIView*/
    public void loadIndicators(DalnonixUser dalnonixUser){
        // With a null user the zone lists are left empty, but the four saved indicators are still
        // loaded.
        this.mUser = dalnonixUser;
        powerZones = new ArrayList<>();
        heartRateZones = new ArrayList<>();
        int ftp;
        if(mUser != null){
            // An FTP of 0 falls back to the virtual FTP. The int cast drops fractions, so 250.7
            // becomes 250.
            if (mUser.getFtp() != 0) {
                ftp = (int) mUser.getFtp();
            } else {
                ftp = (int) mUser.getVirtualFtp();
            }
            // If building a zone throws, the zones added before it are kept. For example, a
            // failure in zone 4 leaves three zones.
            try {
                powerZones.add(getDalnonixUserPowerZone(ftp,1));
                powerZones.add(getDalnonixUserPowerZone(ftp,2));
                powerZones.add(getDalnonixUserPowerZone(ftp,3));
                powerZones.add(getDalnonixUserPowerZone(ftp,4));
                powerZones.add(getDalnonixUserPowerZone(ftp,5));
                powerZones.add(getDalnonixUserPowerZone(ftp,6));

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Each slot reads the id saved by the matching setter in mKpiListener, then turns it into
        // an indicator.
        kpiTop.loadIndicator(ModelUtils.getIndicatorById(UtilDalnonix.getIndicadorTop(getContext()),getContext()));
        kpiLeft.loadIndicator(ModelUtils.getIndicatorById(UtilDalnonix.getIndicadorLeft(getContext()),getContext()));
        kpiRight.loadIndicator(ModelUtils.getIndicatorById(UtilDalnonix.getIndicadorRight(getContext()),getContext()));
        kpiBottom.loadIndicator(ModelUtils.getIndicatorById(UtilDalnonix.getIndicadorBottom(getContext()),getContext()));
    }


    //****************************GETTERS*****************************
    /** Genera la zona de potencia indicada (1-6) a partir del FTP */
    private DalnonixUserZone getDalnonixUserPowerZone(int ftp, int zone) throws JSONException {
            // Limits are fractions of FTP. With ftp 200, zone 2 spans 112–150 W and zone 6 spans
            // 242–2000 W. A zone number outside 1–6 leaves the JSON object empty before it is
            // passed to DalnonixUserZone.
            JSONObject jsonObject = new JSONObject();
            switch (zone){
                case 1:{
                    jsonObject.put("name","RECOVERY");
                    jsonObject.put("lowerLimit",ftp*0.01);
                    jsonObject.put("upperLimit",ftp*0.55);
                    break;
                }
                case 2:{
                    jsonObject.put("name","ENDURANCE");
                    jsonObject.put("lowerLimit",ftp*0.56);
                    jsonObject.put("upperLimit",ftp*0.75);
                    break;
                }
                case 3:{
                    jsonObject.put("name","TEMPO");
                    jsonObject.put("lowerLimit",ftp*0.76);
                    jsonObject.put("upperLimit",ftp*0.9);
                    break;
                }
                case 4:{
                    jsonObject.put("name","THRESHOLD");
                    jsonObject.put("lowerLimit",ftp*0.91);
                    jsonObject.put("upperLimit",ftp*1.05);
                    break;
                }
                case 5:{
                    jsonObject.put("name","VO2");
                    jsonObject.put("lowerLimit",ftp*1.06);
                    jsonObject.put("upperLimit",ftp*1.2);
                    break;
                }
                case 6:{
                    jsonObject.put("name","ANAEROBIC");
                    jsonObject.put("lowerLimit",ftp*1.21);
                    jsonObject.put("upperLimit",ftp*10);
                    break;
                }
            }
        return new DalnonixUserZone(jsonObject);
    }

    /** Carga un record en cada KPI para que se representen los valores de los indicadores */
    public void loadRecord(BMSessionValues record) {
		// All four KPIs receive the same list instances. Before loadIndicators has run, both lists
		// are null.
		kpiTop.loadRecord(record,powerZones,heartRateZones);
        kpiLeft.loadRecord(record,powerZones,heartRateZones);
        kpiBottom.loadRecord(record,powerZones,heartRateZones);
        kpiRight.loadRecord(record,powerZones,heartRateZones);
    }

    /** Assigna el listener que notificará los cambios en todas las
     * kpiViews
     * */
    public void setClickListener(KpisClickListener aClickListener){
        // Replaces any earlier listener. Passing null silences both clicks and indicator-change
        // notifications.
        this.clickListener = aClickListener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Ajustamos el tamaño de las KPIViews en función del tamaño de la KPIView padre
        int diameter = Math.min(w,h);

        // Assumes the children were inflated into this RelativeLayout, so their params are
        // RelativeLayout.LayoutParams.
        LayoutParams params = (RelativeLayout.LayoutParams) kpiTop.getLayoutParams();
        params.width = params.height = (int)(diameter * KPI_BIG_SIZE);
        kpiTop.setLayoutParams(params);

        // The small KPIs are limited by both width and height. At 1000x800 this gives 400 and 344,
        // so each small KPI is 344 px square.
        int widthPct = (int)(w * KPI_SMALL_WIDTH);
        int heightPct = (int)(h * KPI_SMALL_HEIGHT);

        int size = Math.min(widthPct, heightPct);

        params = (RelativeLayout.LayoutParams) kpiLeft.getLayoutParams();
        params.width = params.height = size;
        params.leftMargin = -mKpiCircleMargin;
        // The bottom margin is computed once and reused for the right KPI, keeping both side KPIs
        // at the same height.
        int sideMargin = params.bottomMargin = (int)(diameter * KPI_SMALL_SIDE_MARGIN);
        kpiLeft.setLayoutParams(params);

        params = (RelativeLayout.LayoutParams) kpiRight.getLayoutParams();
        params.width = params.height = size;
        params.rightMargin = -mKpiCircleMargin;
        params.bottomMargin = sideMargin;
        kpiRight.setLayoutParams(params);

        // The bottom KPI takes the small size, but its margins are left as the layout defines
        // them.
        params = (RelativeLayout.LayoutParams) kpiBottom.getLayoutParams();
        params.width = params.height = size;
        kpiBottom.setLayoutParams(params);
    }

    //****************************LISTENER INTERFACE****************************
    /** Listener que se utilizara para notificar cliks en las distintas KPI View
     * del layout
     * */
    public interface KpisClickListener {
        /**
         * indicators is the array returned by UtilDalnonix.getIndicators at the moment of the click.
         */
        void onClickListenerKpi(KpiView sender,int [] indicators);
        /**
         * postion is one of KPI_TOP, KPI_LEFT, KPI_RIGHT or KPI_BOTTOM.
         */
        void onChangeIndicators(int postion,BMIndicator indicator);
    }

}
