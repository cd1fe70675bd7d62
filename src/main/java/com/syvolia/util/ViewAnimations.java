/*
 * Builds AnimatorSets that scale one, two or three views up and back down together, and forwards
 * each set's start and end to a listener. The ActionListener versions do the work. Each
 * ClickListener overload wraps its ClickListener in an ActionListener whose onStop calls onClick,
 * so the click fires only after the animation ends. The bump that takes an ActionListener is
 * package-private, so outside callers reach it only through the ClickListener overload.
 */
package com.syvolia.util;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.syvolia.callback2.ActionListener;
import com.syvolia.callback2.ClickListener;

/**
 * Scale pulse animations for views, reporting start and end to a listener.
 */
public class ViewAnimations {

    /**
     * Each of the three views scales from 1 to 3 and back to 1 on both axes within one second, so
     * all three grow and shrink in step with identical keyframes.
     */
    public static void pulse3(View viewObjectIn, View viewObjectOut1, View viewObjectOut2,
                              final ActionListener listener) {
        AnimatorSet set = new AnimatorSet();
        ObjectAnimator scaleInX = ObjectAnimator
                .ofFloat(viewObjectIn, "scaleX", 1f, 3f, 1f);
        ObjectAnimator scaleInY = ObjectAnimator
                .ofFloat(viewObjectIn, "scaleY", 1f, 3f, 1f);

        ObjectAnimator scaleOutX1 = ObjectAnimator.ofFloat(viewObjectOut1, "scaleX", 1f, 3f, 1f);
        ObjectAnimator scaleOutY1 = ObjectAnimator.ofFloat(viewObjectOut1, "scaleY", 1f, 3f, 1f);

        ObjectAnimator scaleOutX2 = ObjectAnimator.ofFloat(viewObjectOut2, "scaleX", 1f, 3f, 1f);
        ObjectAnimator scaleOutY2 = ObjectAnimator.ofFloat(viewObjectOut2, "scaleY", 1f, 3f, 1f);

        // onStart fires when the set starts and onStop when it ends; the cancel branch is empty,
        // but Android calls onAnimationEnd after a cancel, so onStop still runs.
        set.addListener(new AnimatorListener() {

            @Override
            public void onAnimationCancel(Animator arg0) {

            }

            @Override
            public void onAnimationEnd(Animator arg0) {
                listener.onStop();
            }

            @Override
            public void onAnimationRepeat(Animator arg0) {

            }

            @Override
            public void onAnimationStart(Animator arg0) {
                listener.onStart();
            }

        });

        // Duration and interpolator set on the AnimatorSet apply to every child animator, so the
        // 1000 ms decelerating curve overrides each ObjectAnimator's own settings.
        set.setDuration(1000);
        set.setInterpolator(new DecelerateInterpolator());
        set.playTogether(scaleInX, scaleInY, scaleOutX1, scaleOutY1, scaleOutX2, scaleOutY2);
        set.start();
    }

    /**
     * onStart is left empty, so the ClickListener hears only the end, about one second after the
     * call.
     */
    public static void pulse3(View viewObjectIn, View viewObjectOut1, View viewObjectOut2,
                              final ClickListener listener) {
        ViewAnimations.pulse3(viewObjectIn, viewObjectOut1, viewObjectOut2, new ActionListener() {

            @Override
            public void onStart() {

            }

            @Override
            public void onStop() {
                listener.onClick();
            }

        });
    }

    /**
     * Same 1 to 3 to 1 pulse as the three-view form, applied to two views; listener must be
     * non-null, since the set listener calls it without a check.
     */
    public static void pulse2(View viewObjectIn, View viewObjectOut1, final ActionListener listener) {
        AnimatorSet set = new AnimatorSet();
        ObjectAnimator scaleInX = ObjectAnimator
                .ofFloat(viewObjectIn, "scaleX", 1f, 3f, 1f);
        ObjectAnimator scaleInY = ObjectAnimator
                .ofFloat(viewObjectIn, "scaleY", 1f, 3f, 1f);

        ObjectAnimator scaleOutX1 = ObjectAnimator.ofFloat(viewObjectOut1, "scaleX", 1f, 3f, 1f);
        ObjectAnimator scaleOutY1 = ObjectAnimator.ofFloat(viewObjectOut1, "scaleY", 1f, 3f, 1f);

        set.addListener(new AnimatorListener() {

            @Override
            public void onAnimationCancel(Animator arg0) {

            }

            @Override
            public void onAnimationEnd(Animator arg0) {
                listener.onStop();
            }

            @Override
            public void onAnimationRepeat(Animator arg0) {

            }

            @Override
            public void onAnimationStart(Animator arg0) {
                listener.onStart();
            }

        });

        set.setDuration(1000);
        set.setInterpolator(new DecelerateInterpolator());
        // playTogether starts all four animators at once rather than chaining them.
        set.playTogether(scaleInX, scaleInY, scaleOutX1, scaleOutY1);
        set.start();
    }

    /**
     * Delays the click until the two-view pulse finishes and ignores its start.
     */
    public static void pulse2(View viewObjectIn, View viewObjectOut1, final ClickListener listener) {
        ViewAnimations.pulse2(viewObjectIn, viewObjectOut1, new ActionListener() {

            @Override
            public void onStart() {

            }

            @Override
            public void onStop() {
                listener.onClick();
            }

        });
    }

    /**
     * A gentler press effect that scales one view from 1 to 1.1 and back in 200 ms.
     */
    static void bump(View viewObjectIn, final ActionListener listener) {
        AnimatorSet set = new AnimatorSet();
        ObjectAnimator scaleInX = ObjectAnimator
                .ofFloat(viewObjectIn, "scaleX", 1f, 1.1f, 1f);
        ObjectAnimator scaleInY = ObjectAnimator
                .ofFloat(viewObjectIn, "scaleY", 1f, 1.1f, 1f);

        set.addListener(new AnimatorListener() {

            @Override
            public void onAnimationCancel(Animator arg0) {

            }

            @Override
            public void onAnimationEnd(Animator arg0) {
                listener.onStop();
            }

            @Override
            public void onAnimationRepeat(Animator arg0) {

            }

            @Override
            public void onAnimationStart(Animator arg0) {
                listener.onStart();
            }

        });

        set.setDuration(200);
        set.setInterpolator(new DecelerateInterpolator());
        // play().with() runs the X and Y animators together, the same as playTogether with two
        // items.
        set.play(scaleInX).with(scaleInY);
        set.start();
    }

    /**
     * Public entry point for bump; the listener's onClick runs only after the 200 ms bump ends,
     * not when it starts.
     */
    public static void bump(View viewObjectIn, final ClickListener listener) {
        ViewAnimations.bump(viewObjectIn, new ActionListener() {

            @Override
            public void onStart() {

            }

            @Override
            public void onStop() {
                listener.onClick();
            }

        });
    }

}
