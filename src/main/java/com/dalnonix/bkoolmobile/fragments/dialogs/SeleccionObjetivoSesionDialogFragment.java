/*
 * Lets the user choose a session target: none, a time (hours and minutes) or a distance
 * (kilometres plus two single-digit pickers). The type of the BMTarget given through setTarget
 * decides which rows are offered: ERG shows only time, SLOPE only distance, and any other type
 * shows both. Picking a row shows its check image and its pickers; on save, the visible check
 * decides which value is written into the target. The target is then passed to the listener and
 * the dialog closes.
 */
package com.dalnonix.bkoolmobile.fragments.dialogs;

import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dalnonix.bkoolmobile.R;
import com.dalnonix.bkoolmobile.beans.BMTarget;
import com.shawnlin.numberpicker.NumberPicker;

import java.text.DecimalFormat;

public class SeleccionObjetivoSesionDialogFragment extends DialogFragment {

    // Limites de los timer
    private static final int TIME_HOURS_MIN = 0;
    /**
     * Hour picker range, 0 to 23.
     */
    private static final int TIME_HOURS_MAX = 23;
    private static final int TIME_MINUTES_MIN = 0;
    private static final int TIME_MINUTES_MAX = 59;
    /**
     * Shared 0 to 9 range for the npHms and npDms digit pickers.
     */
    private static final int TIME_MS_MIN = 0;
    private static final int TIME_MS_MAX = 9;

    private static final int TIME_KMS_MIN = 0;
    /**
     * Kilometre picker range; the labels array built in initPickers holds one entry per value, 501
     * in all.
     */
    private static final int TIME_KMS_MAX = 500;


    private RelativeLayout rlNone;
    private RelativeLayout rlTime;
    private RelativeLayout rlDistance;
    private ImageView ivNone;
    private ImageView ivTime;
    private ImageView ivDistance;
    private LinearLayout llTime;
    private LinearLayout llDistance;
    private NumberPicker npHours;
    private NumberPicker npMinutes;
    private NumberPicker npKms;
    private NumberPicker npHms;
    private NumberPicker npDms;
    /**
     * The same object passed to setTarget; saveAndClose changes it in place and hands it to the
     * listener.
     */
    private BMTarget mTarget;
    private FinishSeleccionListener finishSeleccionListener;


    public static SeleccionObjetivoSesionDialogFragment newInstance(){
        return new SeleccionObjetivoSesionDialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme_Dialog);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_session_target, parent, false);
        setCancelable(true);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbarViewDialog);
        rlNone = (RelativeLayout) view.findViewById(R.id.rlNone);
        ivNone = (ImageView) view.findViewById(R.id.ivNone);
        rlTime = (RelativeLayout) view.findViewById(R.id.rlTime);
        llTime = (LinearLayout) view.findViewById(R.id.llTime);
        ivTime = (ImageView) view.findViewById(R.id.ivTime);
        rlDistance = (RelativeLayout) view.findViewById(R.id.rlDistance);
        llDistance = (LinearLayout) view.findViewById(R.id.llDistance);
        ivDistance = (ImageView) view.findViewById(R.id.ivDistance);
        npHours = (NumberPicker)view.findViewById(R.id.npHours);
        npMinutes = (NumberPicker) view.findViewById(R.id.npMinutes);
        npKms = (NumberPicker) view.findViewById(R.id.npKms);
        npHms = (NumberPicker)view.findViewById(R.id.npHms);
        npDms = (NumberPicker)view.findViewById(R.id.npDms);
        Button buttonSave = (Button) view.findViewById(R.id.btnGuardar);
        Button buttonCancel = (Button)view.findViewById(R.id.btnCancelar);

        // Se fija el toolbar
        toolbar.setTitle(R.string.ADD_TARGET);
        toolbar.setBackgroundResource(R.color.grayActionbar);
       if(getActivity()!=null)toolbar.setTitleTextColor(ActivityCompat.getColor(getActivity(),R.color.white));

        // Each row passes its own id, which seleccionarTipo matches against.
        rlNone.setOnClickListener(v -> seleccionarTipo(v.getId()));
        rlTime.setOnClickListener(v -> seleccionarTipo(v.getId()));
        rlDistance.setOnClickListener(v -> seleccionarTipo(v.getId()));

        buttonSave.setOnClickListener(v -> saveAndClose());
        buttonCancel.setOnClickListener(v -> dismiss());

        // Runs before initPickers. A null target is treated as TYPE_NONE and gets a fresh
        // BMTarget(0,0), so initPickers then finds a target to read.
        mostrarTipoObjetivo(mTarget != null ? mTarget.getType() : BMTarget.TYPE_NONE);
        initPickers();
        return view;
    }

    /**
     * Must be called before the view is created to affect the initial selection and picker values.
     */
    public void setTarget(BMTarget target){
        mTarget = target;
    }

    public void setFinishSeleccionListener(FinishSeleccionListener listener){

        finishSeleccionListener = listener;
    }

    private void initPickers(){
        if(mTarget!=null) {
            // Each picker's bounds are set before its value so the value is applied within a
            // configured range.
            npHours.setMinValue(TIME_HOURS_MIN);
            npHours.setMaxValue(TIME_HOURS_MAX);
            npHours.setValue(mTarget.getHours());

            npMinutes.setMinValue(TIME_MINUTES_MIN);
            npMinutes.setMaxValue(TIME_MINUTES_MAX);
            npMinutes.setValue(mTarget.getMinutes());

            npKms.setMinValue(TIME_KMS_MIN);
            npKms.setMaxValue(TIME_KMS_MAX);
            // Labels are indexed by picker value, which works because the minimum is 0. The
            // pattern "#0." keeps the decimal separator, so 12 shows as 12 followed by the
            // locale's separator.
            String[] arransValues = new String[TIME_KMS_MAX + 1];
            DecimalFormat df = new DecimalFormat("#0.");
            for(int i=TIME_KMS_MIN; i<=TIME_KMS_MAX; i++){
                arransValues[i] = df.format(i);
            }
            npKms.setDisplayedValues(arransValues);
            npKms.setValue(mTarget.getKms());

            npHms.setMinValue(TIME_MS_MIN);
            npHms.setMaxValue(TIME_MS_MAX);
            npHms.setValue(mTarget.getHms());

            npDms.setMinValue(TIME_MS_MIN);
            npDms.setMaxValue(TIME_MS_MAX);
            npDms.setValue(mTarget.getDms());

        }
        else{
            mTarget = new BMTarget();
        }
    }

    /**
     * With no target, creates one with zero values and preselects None before applying the type
     * rules. Example: ERG with time 0 shows only the time row and leaves None selected.
     */
    private void mostrarTipoObjetivo(int tipo){
        if(mTarget==null){
            mTarget = new BMTarget(0,0);
            // None
            seleccionarTipo(R.id.rlNone);
        }
        switch (tipo){
            case BMTarget.TYPE_ERG:
                // Se muestra el pickerTime
                rlTime.setVisibility(View.VISIBLE);
                rlDistance.setVisibility(View.GONE);
                // A zero time means no time target has been set yet.
                if(mTarget.getTime()==0){
                    // None por defecto
                    seleccionarTipo(R.id.rlNone);
                }
                else{
                    // Se muestra en time por defecto
                    seleccionarTipo(R.id.rlTime);
                }
                break;
            case BMTarget.TYPE_SLOPE:
                // Se muestra el pickerDistance
                rlTime.setVisibility(View.GONE);
                rlDistance.setVisibility(View.VISIBLE);
                if(mTarget.getDistance()==0){
                    // None por defecto
                    seleccionarTipo(R.id.rlNone);
                }
                else{
                    // Se muestra distancia por defecto
                    seleccionarTipo(R.id.rlDistance);
                }
                break;
            // Covers every type other than ERG and SLOPE. Time is preferred over distance when
            // both are non-zero.
            default:
                // Se muestra pickertime y pickerdistancia
                rlTime.setVisibility(View.VISIBLE);
                rlDistance.setVisibility(View.VISIBLE);
                if(mTarget.getTime()!=0){
                    // Se muestra time por defecto
                    seleccionarTipo(R.id.rlTime);
                }
                else if(mTarget.getDistance()!=0){
                    // Se muestra distancia por defecto
                    seleccionarTipo(R.id.rlDistance);
                }
                else{
                    // Se muestra none por defecto
                    seleccionarTipo(R.id.rlNone);
                }
                break;
        }
    }

    /**
     * Resets every check and picker block first, so at most one option shows as selected; an
     * unknown id leaves none selected. The check images' visibility is the selection state that
     * saveAndClose reads.
     */
    private void seleccionarTipo(int idSeleccionado){
        // Checks use INVISIBLE so the rows keep their layout, while picker blocks use GONE and
        // collapse.
        ivNone.setVisibility(View.INVISIBLE);
        ivTime.setVisibility(View.INVISIBLE);
        ivDistance.setVisibility(View.INVISIBLE);
        llTime.setVisibility(View.GONE);
        llDistance.setVisibility(View.GONE);
        switch (idSeleccionado){
            case R.id.rlNone:
                ivNone.setVisibility(View.VISIBLE);
                break;
            case R.id.rlTime:
                ivTime.setVisibility(View.VISIBLE);
                llTime.setVisibility(View.VISIBLE);
                break;
            case R.id.rlDistance:
                ivDistance.setVisibility(View.VISIBLE);
                llDistance.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    private void saveAndClose(){
        // Both values are cleared first so only the selected kind survives. Example: a FREE target
        // holding 1 h, saved with distance 12, 3, 4 chosen, ends with time 0 and the distance set
        // from 12, 3, 4.
        mTarget.setDistance(0);
        mTarget.setTime(0);
        // Any type not listed leaves both values at zero.
        switch (mTarget.getType()){
            case BMTarget.TYPE_ERG:
                // Solo se puede añadir tiempo
                if(ivTime.getVisibility()==View.VISIBLE){
                    mTarget.setTime(npHours.getValue(),npMinutes.getValue());
                }
                break;
            case BMTarget.TYPE_SLOPE:
                // Solo se puede añadir distance
                if(ivDistance.getVisibility()==View.VISIBLE){
                    mTarget.setDistance(npKms.getValue(),npHms.getValue(),npDms.getValue());
                }
                break;
            case BMTarget.TYPE_FREE:
                // Se puede añadir tiempo o distancia
                // time
                if(ivTime.getVisibility()==View.VISIBLE){
                    mTarget.setTime(npHours.getValue(),npMinutes.getValue());
                }
                // distance
                else if(ivDistance.getVisibility()==View.VISIBLE){
                    mTarget.setDistance(npKms.getValue(),npHms.getValue(),npDms.getValue());
                }
                break;
            default:
                break;
        }
        // The listener receives the same mutated object that was passed to setTarget.
        if(finishSeleccionListener!=null){
            finishSeleccionListener.onTargetSelected(mTarget);
        }
        dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();


        // getDialog() is null when the fragment is embedded; otherwise the window takes full
        // width.
        if(getDialog()!=null && getDialog().getWindow()!=null){
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    public interface FinishSeleccionListener{
        void onTargetSelected(BMTarget target);
    }
}
