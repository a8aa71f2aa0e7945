/*
 * Picker panel that lists the indicators a user can choose for one slot. It loads every indicator
 * from ModelUtils, hides those whose ids are in the given array unless one is the selected id, and
 * hands the rest to IndicatorsAdapter. A tap on a row reports that indicator, and the close area
 * reports dismissal, both through IndicatorListener.
 */
package com.dalnonix.bkoolmobile.views;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.dalnonix.bkoolmobile.R;
import com.dalnonix.bkoolmobile.adapters.IndicatorsAdapter;
import com.dalnonix.bkoolmobile.beans.BMIndicator;
import com.dalnonix.bkoolmobile.general.ModelUtils;

import java.util.ArrayList;
import java.util.List;

public class IndicatorsView extends LinearLayout {

    public interface IndicatorListener {
        void onIndicatorSelected(BMIndicator indicator);
        void onIndicatorsClosed();
    }

    RecyclerView list;
    FrameLayout flClose;

    private int mIndicatorSelectedId;
    /**
     * Ids already in use; any of them other than mIndicatorSelectedId are left out of the list.
     */
    private int[] mIndicatorIds;

    private IndicatorListener mIndicatorListener;

    public IndicatorsView(Context context, int indicatorSelectedId, int[] indicatorIds, IndicatorListener listener) {
        super(context);
        mIndicatorSelectedId = indicatorSelectedId;
        mIndicatorIds = indicatorIds;
        mIndicatorListener = listener;
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_indicators, this);

        list = (RecyclerView) findViewById(R.id.list);
        flClose = (FrameLayout) findViewById(R.id.flClose);

        flClose.setOnClickListener(view -> {
            if (mIndicatorListener != null) {
                mIndicatorListener.onIndicatorsClosed();
            }
        });

        // Drop indicators already shown elsewhere, except the one currently selected
        List<BMIndicator> indicators = ModelUtils.getListIndicators(context);
        // Iterating over a copy lets items be removed from the original list without a
        // ConcurrentModificationException. For example, ids {3, 5} with 5 selected removes 3 and
        // keeps 5.
        List<BMIndicator> indicatorAux = new ArrayList<>(indicators);
        for (BMIndicator indicator : indicatorAux) {
            for (int mIndicatorId : mIndicatorIds) {
                if (indicator.getId() != mIndicatorSelectedId && indicator.getId() == mIndicatorId) {
                    indicators.remove(indicator);
                    break;
                }
            }
        }

        list.setHasFixedSize(true);

        // mClickItem is a field initialiser, which runs before the constructor body calls init, so
        // it is already set here.
        IndicatorsAdapter adapter = new IndicatorsAdapter(indicators, mIndicatorSelectedId, mClickItem);
        list.setAdapter(adapter);

    }

    private View.OnClickListener mClickItem = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // Expects each row's tag to hold its BMIndicator.
            BMIndicator selectedItem = (BMIndicator) view.getTag();
            if (mIndicatorListener != null) {
                mIndicatorListener.onIndicatorSelected(selectedItem);
            }
        }
    };
}
