/*
 * Shows the value of one target type as a tappable label inside the target pager and reports taps,
 * with that type, to the listener. The label text comes from the shared BMTarget and the type set
 * through setTypeTarget. refreshTipoTarget runs in onCreateView, so the type and target must be
 * set before the view is created. setBmTarget redraws only once the fragment is added.
 */
package com.dalnonix.bkoolmobile.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dalnonix.bkoolmobile.R;
import com.dalnonix.bkoolmobile.adapters.TargerPagerAdapter;
import com.dalnonix.bkoolmobile.beans.BMTarget;
import com.dalnonix.registrousuarios.view.TextViewDalnonix;

public class TargetFragment extends Fragment {

    private BMTarget bmTarget;
    private TextViewDalnonix valorTarget;

    /**
     * Defaults to 0 when setTypeTarget is never called; a type matching no case leaves the
     * layout's own text.
     */
    private int typeTarget;
    private TargerPagerAdapter.OnTargetListener onTargetListener;

    public static TargetFragment newInstance(BMTarget bmTarget) {
        TargetFragment fragment = new TargetFragment();
        fragment.setBmTarget(bmTarget);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_target, container, false);

        LinearLayout capaValorTarget = view.findViewById(R.id.capaValorTarget);
        valorTarget = view.findViewById(R.id.valorTarget);

        capaValorTarget.setOnClickListener(view1 -> {
                if(onTargetListener!=null)
                    onTargetListener.onValorTargetSelect(typeTarget);
        });

        refreshTipoTarget();

        return view;
    }
    /**
     * Shows the formatted value when set, otherwise a placeholder. For FREE, a positive time wins
     * over distance. Distance counts there when non-zero, so a negative distance shows for FREE
     * but not for SLOPE.
     */
    private void refreshTipoTarget() {
        switch (typeTarget){
            case BMTarget.TYPE_ERG:
                if(bmTarget.getTime()>0){
                    valorTarget.setText(bmTarget.getTimeFormatted());
                }else {
                    valorTarget.setText(getContext().getString(R.string.TIME));
                }
                break;
            case BMTarget.TYPE_SLOPE:
                if (bmTarget.getDistance() > 0) {
                    valorTarget.setText(bmTarget.getDistanceFormatted() +" "+ getContext().getString(R.string.TARGET_DISTANCE_MEASURE));
                } else {
                    valorTarget.setText(getContext().getString(R.string.DISTANCE));
                }
                break;
            case BMTarget.TYPE_FREE:
                if (bmTarget.getTime() > 0) {
                    valorTarget.setText(bmTarget.getTimeFormatted());
                } else if (bmTarget.getDistance() != 0) {
                    valorTarget.setText(bmTarget.getDistanceFormatted() +" "+ getContext().getString(R.string.TARGET_DISTANCE_MEASURE));
                } else {
                    valorTarget.setText(getContext().getString(R.string.TIME_DISTANCE));
                }
                break;
        }
    }

    public void setTypeTarget(int typeTarget) {
        this.typeTarget = typeTarget;
    }

    /**
     * Before the fragment is added, only the field changes, and onCreateView draws it later.
     */
    public void setBmTarget(BMTarget bmTarget) {
        this.bmTarget = bmTarget;
        if(isAdded())
            refreshTipoTarget();
    }

    public void setOnTargetListener(TargerPagerAdapter.OnTargetListener onTargetListener) {
        this.onTargetListener = onTargetListener;
    }
}
