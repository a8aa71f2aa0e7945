/*
 * Supplies three pager pages, each a TargetFragment built with the current BMTarget and set to one
 * target type in the order ERG, SLOPE, FREE, with titles taken from string resources. Fragments
 * are cached in a SparseArray keyed by position. The cache is filled both when getItem creates a
 * fragment and when instantiateItem returns one the FragmentManager already holds, so setBmTarget
 * can push a new target to every page that exists. A value selected in a page created by getItem
 * is forwarded to the single OnTargetListener set on the adapter.
 */
package com.dalnonix.bkoolmobile.adapters;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.dalnonix.bkoolmobile.R;
import com.dalnonix.bkoolmobile.beans.BMTarget;
import com.dalnonix.bkoolmobile.fragments.TargetFragment;

/**
 * Adaptador que muestra las diferentes pestañas con el modo de Target.
 *
 */
public class TargerPagerAdapter extends FragmentPagerAdapter {

    private Context context;
    /**
     * Keys are page positions 0 to 2; an entry exists only after that page has been created or
     * reattached.
     */
    private SparseArray<TargetFragment> targetFragmentSparseArray;
    /**
     * Pages built later by getItem use this field, so they start with the most recent target
     * passed to setBmTarget; it stays null until that is called.
     */
    private BMTarget bmTarget;
    private OnTargetListener onTargetListener;


    public TargerPagerAdapter(FragmentManager fm, Context ctx) {
        super(fm);
        this.context = ctx;
        targetFragmentSparseArray = new SparseArray<>();
    }


    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                // Because of the cache check, each position builds at most one fragment per
                // adapter, and later calls return that same instance.
                if (targetFragmentSparseArray.get(0) == null) {
                    TargetFragment targetFragment = TargetFragment.newInstance(bmTarget);
                    targetFragment.setTypeTarget(BMTarget.TYPE_ERG);
                    // The lambda reads the onTargetListener field when a value arrives, not when
                    // the page is built, so a listener set after the page exists still receives
                    // values; if none is set, the value is dropped.
                    targetFragment.setOnTargetListener(value -> {
                        if (onTargetListener != null) {
                            onTargetListener.onValorTargetSelect(value);
                        }
                    });
                    targetFragmentSparseArray.put(0, targetFragment);
                }
                return targetFragmentSparseArray.get(0);
            case 1:
                if (targetFragmentSparseArray.get(1) == null) {
                    TargetFragment targetFragment = TargetFragment.newInstance(bmTarget);
                    targetFragment.setTypeTarget(BMTarget.TYPE_SLOPE);
                    targetFragment.setOnTargetListener(value -> {
                        if (onTargetListener != null) {
                            onTargetListener.onValorTargetSelect(value);
                        }
                    });
                    targetFragmentSparseArray.put(1, targetFragment);
                }
                return targetFragmentSparseArray.get(1);
            case 2:
                if (targetFragmentSparseArray.get(2) == null) {
                    TargetFragment targetFragment = TargetFragment.newInstance(bmTarget);
                    targetFragment.setTypeTarget(BMTarget.TYPE_FREE);
                    targetFragment.setOnTargetListener(value -> {
                        if (onTargetListener != null) {
                            onTargetListener.onValorTargetSelect(value);
                        }
                    });
                    targetFragmentSparseArray.put(2, targetFragment);
                }
                return targetFragmentSparseArray.get(2);

        }
        // Any position outside 0 to 2 gets null; getCount keeps the pager to those three
        // positions.
        return null;
    }

    @Override
    public int getCount() {
        return 3;
    }

    @Override
    public Parcelable saveState() {
        // Returning null means this adapter adds no saved state of its own.
        return null;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The superclass can hand back a fragment that the FragmentManager already holds without
        // calling getItem. Caching it here keeps the array pointing at the instance actually
        // shown, so setBmTarget reaches it.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        try {
            // If the fragment is not a TargetFragment, the cast throws, the stack trace is printed
            // and the fragment is still returned, just not cached.
            targetFragmentSparseArray.put(position, (TargetFragment) fragment);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return context.getString(R.string.ERG);
            case 1:
                return context.getString(R.string.SLOPE);
            case 2:
                return context.getString(R.string.FREE);
        }
        // Positions outside 0 to 2 get an empty title.
        return "";
    }

    public void setOnTargetListener(OnTargetListener onTargetListener) {
        this.onTargetListener = onTargetListener;
    }

    public void setBmTarget(BMTarget bmTarget) {
        this.bmTarget = bmTarget;
        // Only cached pages are updated here; a page created later picks up the new target from
        // the field when getItem builds it.
        for (int i = 0; i < targetFragmentSparseArray.size(); i++) {
            int key = targetFragmentSparseArray.keyAt(i);
            targetFragmentSparseArray.get(key).setBmTarget(this.bmTarget);
        }
    }

    /**
     * Interficie que define el listener para cuando se selecciona un valor de BMTarget.
     */
    public interface OnTargetListener {
        void onValorTargetSelect(int target);
    }
}
