/*
 * Binds a list of BMIndicator beans into rows inflated from item_indicator, showing the selection
 * image only on the row whose indicator id equals the id passed to the constructor. Every row
 * shares one click listener, and each row view carries its bound indicator as its tag, so the
 * listener can find out which indicator was tapped by reading the clicked view's tag. No method
 * here updates the selected id after construction.
 */
package com.dalnonix.bkoolmobile.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnonix.bkoolmobile.R;
import com.dalnonix.bkoolmobile.beans.BMIndicator;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that displays a list of {@link BMIndicator} and marks the selected one.
 */
public class IndicatorsAdapter extends RecyclerView.Adapter<IndicatorsAdapter.ViewHolder> {

    private final List<BMIndicator> mValues;
    private final View.OnClickListener mClickListener;
    private int mIndicatorIdSelected;

    /**
     * The list is stored by reference, not copied, so the caller's later changes to it show up
     * once the adapter is notified.
     */
    public IndicatorsAdapter(List<BMIndicator> items, int indicatorId, View.OnClickListener listener) {
        mValues = items;
        mIndicatorIdSelected = indicatorId;
        mClickListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_indicator, parent, false);
        // The listener is attached once, when the view is created, not on every bind; it tells
        // rows apart only through the tag set in onBindViewHolder.
        view.setOnClickListener(mClickListener);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final BMIndicator indicator = mValues.get(position);
        if (indicator.getId() == mIndicatorIdSelected) {
            holder.ivSelected.setVisibility(View.VISIBLE);
        } else {
            // The else branch is needed because holders are recycled: without it, a reused view
            // would keep the mark from the row it showed before. INVISIBLE keeps the image's space
            // in the layout, where GONE would not.
            holder.ivSelected.setVisibility(View.INVISIBLE);
        }

        holder.tvIndicator.setText(indicator.getName());

        // The tag is rewritten on every bind, so a recycled view always reports the indicator it
        // currently shows.
        holder.mView.setTag(indicator);
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView tvIndicator;
        public final ImageView ivSelected;
        public BMIndicator indicator;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            tvIndicator = (TextView) view.findViewById(R.id.tvIndicator);
            ivSelected = (ImageView) view.findViewById(R.id.ivSelected);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + tvIndicator.getText() + "'";
        }
    }

    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(BMIndicator indicator);
    }
}
