/*
 * Slide-to-confirm control: the user drags a round handle to the right while a progress bar grows
 * behind it. Once the handle passes near the right edge, the control locks in the swiped state and
 * notifies its listener. The touch listener moves the handle and resizes the bar through fresh
 * layout params, and setSwipped applies the same two end states, empty or full, from code. While
 * swiped, touches are ignored until setSwipped(false) reopens the control.
 */
package com.dalnonix.bkoolmobile.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dalnonix.bkoolmobile.R;

public class ButtomSwipe extends RelativeLayout {

    private LinearLayout layoutProgressSwipe;
    private ImageView botonArrastrar;

    /**
     * Once true, the touch listener returns false for every event, so the handle no longer moves.
     */
    private boolean swipped = false;

    private OnButtomSwipeListener onButtomSwipeListener;

    public ButtomSwipe(Context context) {
        super(context);
        init(context, null);
    }

    public ButtomSwipe(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    public ButtomSwipe(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public ButtomSwipe(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(final Context context, AttributeSet attributeSet) {
        LayoutInflater.from(context).inflate(R.layout.layout_buttom_drag, this);
        layoutProgressSwipe = (LinearLayout) findViewById(R.id.layoutProgressSwipe);
        botonArrastrar = (ImageView) findViewById(R.id.botonArrastrar);
        // Returning true for down consumes the gesture, so later move and up events reach this
        // listener. Other actions, such as cancel, fall through and return false.
        botonArrastrar.setOnTouchListener((v, event) -> {

            if (!swipped) {
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        botonArrastrar.setBackgroundResource(R.drawable.circle_white_blue);
                        return true;
                    case MotionEvent.ACTION_UP:
                        // Releasing before completion snaps the handle back to the left and
                        // empties the bar.
                        botonArrastrar.setBackgroundResource(R.drawable.circle_white);
                        botonArrastrar.setX(0);

                        RelativeLayout.LayoutParams params = new LayoutParams(0, layoutProgressSwipe.getMeasuredHeight());
                        // The rule must be added each time because new params replace the old
                        // ones.
                        params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                        layoutProgressSwipe.setLayoutParams(params);
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // Bounds for the handle's left edge. At density 2, with a 60 px handle in
                        // a 400 px control, the correction is 14, the minimum is 30 (half the
                        // handle height, integer division) and the maximum is 400 - 60 - 14 = 326.
                        float correctionValue = 7 * getResources().getDisplayMetrics().density;
                        float mMinValue = botonArrastrar.getMeasuredHeight() / 2;
                        float mMaxValue = getMeasuredWidth() - botonArrastrar.getMeasuredWidth() - correctionValue;
                        // Centres the handle under the finger using the raw (screen) X; with a 60
                        // px handle, raw X 200 gives a left edge of 170.
                        float leftMargin = event.getRawX() - botonArrastrar.getMeasuredWidth() / 2;

                        // Inside the bounds, raw X 200 puts the handle at 170 and widens the bar
                        // to 230, reaching the handle's right side. A left edge exactly on a
                        // bound, or below the minimum, changes nothing.
                        if (leftMargin > mMinValue && leftMargin < mMaxValue) {

                            botonArrastrar.setX(event.getRawX() - botonArrastrar.getMeasuredWidth() / 2);

                            RelativeLayout.LayoutParams paramsProgress = new LayoutParams((int) event.getRawX() + (botonArrastrar.getMeasuredWidth()/2), layoutProgressSwipe.getMeasuredHeight());
                            paramsProgress.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                            layoutProgressSwipe.setLayoutParams(paramsProgress);
                        } else if (leftMargin > mMaxValue) {
                            setSwipped(true);
                            if (onButtomSwipeListener != null) {
                                onButtomSwipeListener.onSwipeComplete(this);
                            }
                        }
                        return true;
                }
            } else {
                return false;
            }

            return false;
        });

    }

    public void setOnButtomSwipeListener(OnButtomSwipeListener listener) {
        onButtomSwipeListener = listener;
    }

    public boolean isSwipped() {
        return swipped;
    }

    /**
     * Uses measured sizes, so it should be called after layout. Before layout the widths are 0,
     * and both states leave the handle and bar at the left edge.
     */
    public void setSwipped(boolean swipped) {
        this.swipped = swipped;
        if (!swipped) {
            botonArrastrar.setX(0);

            RelativeLayout.LayoutParams params = new LayoutParams(0, layoutProgressSwipe.getMeasuredHeight());
            params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            layoutProgressSwipe.setLayoutParams(params);

        } else {
            botonArrastrar.setX(getMeasuredWidth() - botonArrastrar.getMeasuredWidth());
            RelativeLayout.LayoutParams params = new LayoutParams(getMeasuredWidth(), layoutProgressSwipe.getMeasuredHeight());
            params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            layoutProgressSwipe.setLayoutParams(params);

        }
    }

    public interface OnButtomSwipeListener {
        void onSwipeComplete(ButtomSwipe buttomSwipe);
    }
}
