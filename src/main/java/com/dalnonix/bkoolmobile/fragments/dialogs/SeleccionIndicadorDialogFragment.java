/*
 * Shows a dismissable dialog listing indicators from ModelUtils, minus those whose ids appear in a
 * filter array, except the currently selected one. The remaining entries are shown in a
 * RecyclerView through IndicatorsAdapter. Tapping an item reads the BMIndicator from the clicked
 * view's tag, reports it to the listener and closes the dialog. The selected id and the filter
 * array travel through the arguments bundle built by newInstance.
 */
package com.dalnonix.bkoolmobile.fragments.dialogs;

import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalnonix.bkoolmobile.R;
import com.dalnonix.bkoolmobile.adapters.IndicatorsAdapter;
import com.dalnonix.bkoolmobile.beans.BMIndicator;
import com.dalnonix.bkoolmobile.general.ModelUtils;
import com.dalnonix.bkoolmobile.general.UtilAnalitycs;

import java.util.ArrayList;
import java.util.List;

public class SeleccionIndicadorDialogFragment extends DialogFragment {

    private IndicadorListener mIndicatorListener;
    private int mIndicatorSelectedId;
    private int [] mIndicatorIdsToFilter;
    private RecyclerView list;

    /**
     * The values go into the arguments bundle so they are restored when the fragment is recreated.
     * The keys must match the ones read in onCreateView.
     */
    public static SeleccionIndicadorDialogFragment newInstance(int indicatorSelectedId, int [] indicatorIdsToFilter){
        SeleccionIndicadorDialogFragment indicatorFragment = new SeleccionIndicadorDialogFragment();
        Bundle b = new Bundle();
        b.putInt("indicatorSelectedId", indicatorSelectedId);
        b.putIntArray("mIndicatorIdsToFilter", indicatorIdsToFilter);
        indicatorFragment.setArguments(b);
        return indicatorFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme_Dialog);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup parent,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_indicators, parent, false);
        setCancelable(true);
        // Without arguments, mIndicatorSelectedId keeps its default of 0.
        if(getArguments()!=null){
            mIndicatorSelectedId = getArguments().getInt("indicatorSelectedId");
            mIndicatorIdsToFilter = getArguments().getIntArray("mIndicatorIdsToFilter");
        }
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbarViewDialog);
        list = (RecyclerView) view.findViewById(R.id.list);
        // Se fija el toolbar
        toolbar.setTitle(R.string.PICK_INDICATOR);
        toolbar.setBackgroundResource(R.color.grayActionbar);
        toolbar.setNavigationIcon(R.drawable.ic_close);
        toolbar.setNavigationOnClickListener(v -> dismiss());
        if(getActivity()!=null)toolbar.setTitleTextColor(ActivityCompat.getColor(getActivity(),R.color.white));


        List<BMIndicator> listIndicators = ModelUtils.getListIndicators(getActivity());
        // Se quitan indicadores ya seleccionados
        List<BMIndicator> listIndicatorsClone = new ArrayList<>(listIndicators);
        for(BMIndicator indicator : listIndicatorsClone){
            for(int j=0; j<mIndicatorIdsToFilter.length; j++){
                // Example: selected 3 with filter [3, 5] removes indicator 5 but keeps 3, since it
                // is the current choice. The break stops scanning the filter once the indicator is
                // removed.
                if(indicator.getId()!=mIndicatorSelectedId && indicator.getId() == mIndicatorIdsToFilter[j]){
                    listIndicators.remove(indicator);
                    break;
                }
            }
        }
        // Settings para recyclerview
        list.setHasFixedSize(true);
        // The adapter gets the selected id and the click handler. The handler casts the clicked
        // view's tag to BMIndicator.
        IndicatorsAdapter adapter = new IndicatorsAdapter(listIndicators,mIndicatorSelectedId,v -> {
            BMIndicator indicatorSelected = (BMIndicator)v.getTag();
            // Se notifica el nuevo indicador
            if(mIndicatorListener!=null)mIndicatorListener.onIndicatorSelected(indicatorSelected);
            // Dismisses whether or not a listener received the choice.
            dismiss();
        });
        list.setAdapter(adapter);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        UtilAnalitycs.trackSelectContent(getActivity(), "DALNONIX_SESION_CONFIG", "Seleccion KPIs", "fragment_dialog" );
        if(getDialog()!=null && getDialog().getWindow()!=null){
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }



    /**
     * A null listener is allowed; a selection then only closes the dialog.
     */
    public void setIndicatorListener(IndicadorListener listener){
        mIndicatorListener = listener;
    }

    public interface IndicadorListener {
        void onIndicatorSelected(BMIndicator indicator);
    }
}
