/*
 * A compound control for the rider's training target, either a target power (ERG) or a slope,
 * adjusted with minus and plus buttons. init inflates the layout, binds the views, wires the click
 * handlers and shows the starting values. config then picks the mode, decides which views are
 * visible and stores the listener. Button presses and taps on the ERG panel go through
 * forceClicked or valueChange, which update mPowerValue or mSlopeValue, report the new value to
 * the listener, and finish with updateValue to redraw both labels. Without a listener the values
 * still change on screen, but nothing is reported.
 */
package com.dalnonix.bkoolmobile.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalnonix.bkoolmobile.R;
import com.dalnonix.bkoolmobile.beans.BMTarget;

import java.text.DecimalFormat;

public class SessionForceView extends RelativeLayout {

    /**
     * The host's side of the control: onPowerChanged and onSlopeChanged receive each new target,
     * and getActualPower supplies the rider's live power, which seeds the target whenever ERG is
     * off or is being switched on.
     */
    public interface SessionForceListener {
        void onPowerChanged(int power);
        void onSlopeChanged(double slope);
        double getActualPower();
    }

    /**
     * Slope moves in steps of 0.5 and valueChange clamps it to the range -5 to 15.
     */
    private static final double SLOPE_VALUE_CHANGE = 0.5;
    private static final int SLOPE_VALUE_MAX = 15;
    private static final int SLOPE_VALUE_MIN = -5;
    /**
     * Pattern for the slope label, so 2.5 is shown as "2.50%". A DecimalFormat built from a
     * pattern uses the default locale, so the decimal separator can be a comma.
     */
    private static final String SLOPE_DECIMAL_FORMAT = "0.00";

    /**
     * Power moves in steps of 5 and valueChange clamps it to 0..4000. Reaching 0 also switches ERG
     * off.
     */
    private static final int POWER_VALUE_CHANGE = 5;
    private static final int POWER_VALUE_MAX = 4000;
    private static final int POWER_VALUE_MIN = 0;

    RelativeLayout rlForce;

    LinearLayout llErg;

    TextView tvErg;

    TextView tvSlope;

    /**
     * Target power in the units returned by getActualPower. It is 0 while ERG is off.
     */
    private int mPowerValue = 0;
    private double mSlopeValue = 0;

    private DecimalFormat mSlopeDf = new DecimalFormat(SLOPE_DECIMAL_FORMAT);

    private SessionForceListener mListener;

    /**
     * Stays TYPE_FREE until config() runs. With TYPE_FREE, valueChange() matches no case, so the
     * buttons only refresh the text.
     */
    private int mType = BMTarget.TYPE_FREE;

    public SessionForceView(Context context) {
        super(context);
        init(context);
    }

    public SessionForceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SessionForceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_session_force, this);

        rlForce = (RelativeLayout) findViewById(R.id.rlForce);

        llErg = (LinearLayout) findViewById(R.id.llErg);
        tvErg = (TextView) findViewById(R.id.tvErg);
        tvSlope = (TextView) findViewById(R.id.tvSlope);

        // A tap toggles ERG on and off (see forceClicked).
        llErg.setOnClickListener(view -> forceClicked());

        // While ERG is off, the new target starts from the live power, not from the last target.
        // This check runs in every mode, including slope mode.
        findViewById(R.id.bMinus).setOnClickListener(view -> {
            if (!llErg.isSelected()) {
                if (mListener != null) {
                    // Round the current power to the nearest multiple of the step
                    mPowerValue = (int) mListener.getActualPower();
                    int dif = mPowerValue % POWER_VALUE_CHANGE;
                    // Remainders 0 to 2 round down and 3 to 4 round up, so the cut-off 3 only
                    // works with a step of 5. Examples: 147 gives 145, and 148 gives 150.
                    mPowerValue = (dif < 3) ? mPowerValue - dif : mPowerValue + (POWER_VALUE_CHANGE - dif);
                }
            }
            valueChange(-1);
        });

        findViewById(R.id.bPlus).setOnClickListener(view -> {
            if (!llErg.isSelected()) {
                if (mListener != null) {
                    mPowerValue = (int) mListener.getActualPower();
                    int dif = mPowerValue % POWER_VALUE_CHANGE;
                    mPowerValue = (dif < 3) ? mPowerValue - dif : mPowerValue + (POWER_VALUE_CHANGE - dif);
                }
            }
            // Example: ERG is off and the live power is 147. The target is seeded as 145, the plus
            // step makes it 150, and valueChange selects ERG.
            valueChange(1);
        });

        // Until config runs, the labels show 0 and "0.00%".
        updateValue();
    }

    /**
     * target must not be null. listener may be null, in which case changes only update the labels.
     * Slope mode hides the ERG panel. ERG mode hides the slope label and keeps the power label
     * hidden until ERG is selected. Any other type hides the whole control.
     */
    public void config(BMTarget target, SessionForceListener listener) {
        mType = target.getType();

        mListener = listener;
        switch (mType) {
            case BMTarget.TYPE_SLOPE:
                llErg.setVisibility(View.GONE);
                break;
            case BMTarget.TYPE_ERG:
                tvSlope.setVisibility(View.GONE);
                tvErg.setVisibility(View.INVISIBLE);
                break;
            default:
                rlForce.setVisibility(View.INVISIBLE);
                break;
        }
    }

    /**
     * Both labels are rewritten on every call, including the one that is hidden.
     */
    protected void updateValue() {
        tvErg.setText(String.valueOf(mPowerValue));
        String value = mSlopeDf.format(mSlopeValue) + "%";
        tvSlope.setText(value);
    }

    /**
     * The int target is returned widened to a double.
     */
    public double getPower() {
        return mPowerValue;
    }

    /**
     * Resets only the value of the current mode, and in ERG mode also switches ERG off. Other
     * types only redraw the labels. The listener is not called here.
     */
    public void initValues() {
        switch (mType) {
            case BMTarget.TYPE_ERG:
                mPowerValue = 0;
                llErg.setSelected(false);
                tvErg.setVisibility(View.INVISIBLE);
                break;
            case BMTarget.TYPE_SLOPE:
                mSlopeValue = 0;
                break;
        }
        updateValue();
    }

    /**
     * Switching ERG on seeds the target from the live power, rounded the same way as in the button
     * handlers. Switching it off sets the target to 0. The listener is told in both cases, and 0
     * means off. mType is not checked, so the toggle works in any mode.
     */
    private void forceClicked() {
        llErg.setSelected(!llErg.isSelected());
        tvErg.setVisibility(llErg.isSelected() ? View.VISIBLE : View.INVISIBLE);
        if (llErg.isSelected()) {
            if (mListener != null) {
                mPowerValue = (int) mListener.getActualPower();
                int dif = mPowerValue % POWER_VALUE_CHANGE;
                mPowerValue = (dif < 3) ? mPowerValue - dif : mPowerValue + (POWER_VALUE_CHANGE - dif);
            }
        } else {
            mPowerValue = 0;
        }

        updateValue();
        if (mListener != null) {
            mListener.onPowerChanged(mPowerValue);
        }
    }

    /**
     * direction is +1 or -1.
     */
    private void valueChange(int direction) {
        switch (mType) {
            // Example: a target of 5 minus one step becomes 0. It is pinned at the minimum, ERG is
            // deselected, and the listener receives 0. A value above 4000 is pinned at 4000, and
            // any positive result selects ERG.
            case BMTarget.TYPE_ERG:
                mPowerValue += POWER_VALUE_CHANGE * direction;
                if (mPowerValue <= POWER_VALUE_MIN) {
                    mPowerValue = POWER_VALUE_MIN;
                    llErg.setSelected(false);
                    tvErg.setVisibility(View.INVISIBLE);
                } else {
                    if (mPowerValue > POWER_VALUE_MAX) {
                        mPowerValue = POWER_VALUE_MAX;
                    }
                    if (!llErg.isSelected()) {
                        llErg.setSelected(true);
                        tvErg.setVisibility(View.VISIBLE);
                    }
                }

                if (mListener != null) {
                    mListener.onPowerChanged(mPowerValue);
                }
                break;
            // Example: 14.5 plus one step gives 15, which is kept. Another plus gives 15.5, which
            // is clamped back to 15. The listener is called even when clamping leaves the value
            // unchanged.
            case BMTarget.TYPE_SLOPE:
                mSlopeValue += SLOPE_VALUE_CHANGE * direction;
                if (mSlopeValue < SLOPE_VALUE_MIN) {
                    mSlopeValue = SLOPE_VALUE_MIN;
                } else if (mSlopeValue > SLOPE_VALUE_MAX) {
                    mSlopeValue = SLOPE_VALUE_MAX;
                }

                if (mListener != null) {
                    mListener.onSlopeChanged(mSlopeValue);
                }
                break;
        }
        // Runs for every mode, so in TYPE_FREE the buttons still redraw the labels.
        updateValue();
    }
}
