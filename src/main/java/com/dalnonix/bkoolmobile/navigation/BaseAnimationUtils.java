/*
 * Wraps one Android ObjectAnimator that fades or slides a view. Callers chain optional duration,
 * delay and end-callback settings, then call execute to start it. Static factories build the
 * animator for alpha, translationX or translationY and store a default duration of 400 ms. execute
 * copies the chained settings onto the animator, attaches the end callback and starts it. Nothing
 * runs until execute is called, and each instance drives only the animator it was built with.
 */
package com.dalnonix.bkoolmobile.navigation;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewGroup;

public class BaseAnimationUtils {

    public static final long TRANSLATE_ANIMATION_DURATION_DEFAULT = 400;
    public static final long ALPHA_ANIMATION_DURATION_DEFAULT = 400;

    public static final short ALPHA_TYPE_SHOW = 0;
    public static final short ALPHA_TYPE_HIDE = 1;

    /**
     * Animator built by a factory; execute does nothing when it is null.
     */
    private ObjectAnimator mOa;
    /**
     * Applied in execute only when positive. The factories store 400, so setDuration(0) or a
     * negative value leaves the animator's own duration in place.
     */
    private long mDuration;
    /**
     * Start delay in ms. It stays 0, so no delay is applied, unless setDelay is given a positive
     * value.
     */
    private long mDelay;
    private VEndAnimListener mEndAnimListener;


    private BaseAnimationUtils(ObjectAnimator oa, long duration){
        mOa = oa;
        mDuration = duration;
    }

    public BaseAnimationUtils setDuration(long duration){
        mDuration = duration;
        return this;
    }

    public BaseAnimationUtils setDelay(long delay){
        mDelay = delay;
        return this;
    }

    public BaseAnimationUtils setEndListener(VEndAnimListener listener){
        mEndAnimListener = listener;
        return this;
    }

    public void execute(){
        if (mOa != null){
            if (mDuration > 0){
                mOa.setDuration(mDuration);
            }
            if (mDelay > 0){
                mOa.setStartDelay(mDelay);
            }
            // Animator reports onAnimationEnd both after a normal finish and after a cancel, so
            // the end callback fires in either case.
            mOa.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    if (mEndAnimListener != null){
                        mEndAnimListener.onEndAnim();
                    }
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            mOa.start();
        }
    }

    public static BaseAnimationUtils runAlphaShow(View view){
        return getAlpha(ALPHA_TYPE_SHOW, view);
    }

    public static BaseAnimationUtils runAlphaHide(View view){
        return getAlpha(ALPHA_TYPE_HIDE, view);
    }

    /**
     * Any alphaType other than ALPHA_TYPE_SHOW fades out from opacity 1 to 0; show fades in from 0
     * to 1. Both start from a fixed value, not from the view's current alpha.
     */
    public static BaseAnimationUtils getAlpha(short alphaType, View view){
        ObjectAnimator oa;
        if (alphaType == ALPHA_TYPE_SHOW){
            oa =  ObjectAnimator.ofFloat(view, "alpha", 0f, 1f);
        } else {
            oa =  ObjectAnimator.ofFloat(view, "alpha", 1f, 0f);
        }
        return new BaseAnimationUtils(oa, ALPHA_ANIMATION_DURATION_DEFAULT);
    }

    public static BaseAnimationUtils runTranslateYOutBottom(View view){
        // With one value, the animator starts from the view's current translationY. The target is
        // the parent's height minus the view's Y. For example, with a parent 1000 px tall and the
        // view's top at 700 with translation 0, it slides to translationY 300 and its top meets
        // the parent's bottom. The parent must be a laid-out ViewGroup.
        ObjectAnimator oa =  ObjectAnimator.ofFloat(view, "translationY",
                ((ViewGroup)view.getParent()).getHeight() - view.getY());
        oa.setDuration(TRANSLATE_ANIMATION_DURATION_DEFAULT);
        return new BaseAnimationUtils(oa,TRANSLATE_ANIMATION_DURATION_DEFAULT);
    }

    public static BaseAnimationUtils runTranslateYInBottom(View view){
        // Reverse of runTranslateYOutBottom: starts from the same below-the-parent offset and
        // slides back to translationY 0.
        ObjectAnimator oa =  ObjectAnimator.ofFloat(view, "translationY",
                ((ViewGroup)view.getParent()).getHeight() - view.getY(), 0);
        oa.setDuration(TRANSLATE_ANIMATION_DURATION_DEFAULT);
        return new BaseAnimationUtils(oa,TRANSLATE_ANIMATION_DURATION_DEFAULT);
    }

    public static BaseAnimationUtils runTranslateX(View view, int fromX, int toX){
        ObjectAnimator oa =  ObjectAnimator.ofFloat(view, "translationX", fromX, toX);
        oa.setDuration(TRANSLATE_ANIMATION_DURATION_DEFAULT);
        return new BaseAnimationUtils(oa, TRANSLATE_ANIMATION_DURATION_DEFAULT);
    }

    public static BaseAnimationUtils runTranslateX(View view, int toX){
        // Starts from the view's current translationX, so a move already in progress continues
        // from where the view is.
        ObjectAnimator oa =  ObjectAnimator.ofFloat(view, "translationX", view.getTranslationX(), toX);
        oa.setDuration(TRANSLATE_ANIMATION_DURATION_DEFAULT);
        return new BaseAnimationUtils(oa, TRANSLATE_ANIMATION_DURATION_DEFAULT);
    }

    public static BaseAnimationUtils runTranslateY(View view, int fromY, int toY){
        ObjectAnimator oa =  ObjectAnimator.ofFloat(view, "translationY", fromY, toY);
        oa.setDuration(TRANSLATE_ANIMATION_DURATION_DEFAULT);
        return new BaseAnimationUtils(oa, TRANSLATE_ANIMATION_DURATION_DEFAULT);
    }

    public static BaseAnimationUtils runTranslateY(View view, int toY){
        ObjectAnimator oa =  ObjectAnimator.ofFloat(view, "translationY", view.getTranslationY(), toY);
        oa.setDuration(TRANSLATE_ANIMATION_DURATION_DEFAULT);
        return new BaseAnimationUtils(oa, TRANSLATE_ANIMATION_DURATION_DEFAULT);
    }

    /**
     * Called from onAnimationEnd once the animation stops.
     */
    public interface VEndAnimListener {
        void onEndAnim();
    }

}
