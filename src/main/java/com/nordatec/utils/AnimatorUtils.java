/*
 * Builds property animators for a View's rotation and scale without starting them, so callers must
 * start the returned Animator.
 */
package com.nordatec.utils;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

public class AnimatorUtils {

    private AnimatorUtils() {
    }

    /**
     * ObjectAnimator resolves these names to the View's setRotation, setScaleX and setScaleY
     * setters, so they must match those property names exactly.
     */
    public static final String PROP_ROTATION = "rotation";
    public static final String PROP_SCALE_X  = "scaleX";
    public static final String PROP_SCALE_Y  = "scaleY";

    public static Animator getRotationAnimator(View view, float angleStart, float angleFinish,
            int duration) {
        return ObjectAnimator
                .ofFloat(view, PROP_ROTATION, angleStart, angleFinish)
                .setDuration(duration);
    }

    public static Animator getScaleXAnimator(View view, float from, float to, int duration) {
        return ObjectAnimator
                .ofFloat(view, PROP_SCALE_X, from, to)
                .setDuration(duration);
    }

    public static Animator getScaleYAnimator(View view, float from, float to, int duration) {
        return ObjectAnimator
                .ofFloat(view, PROP_SCALE_Y, from, to)
                .setDuration(duration);
    }

    /**
     * Runs the X and Y animators together with the same values and duration, giving uniform
     * scaling; for example, from 1 to 0.5 over 200 ms halves the view in both directions at once.
     */
    public static Animator getScaleAnimator(View view, float from, float to, int duration) {
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(getScaleXAnimator(view, from, to, duration),
                getScaleYAnimator(view, from, to, duration));
        return animatorSet;
    }

}
