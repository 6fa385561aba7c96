/*
 * Animates views open, closed, in and out. collapse and expand change the layout height on each
 * frame, timed at about one dp of height per millisecond. rotateArrow and the fade-slide helpers
 * use the view's property animator for fixed 200 ms runs. hideInstantly sets the same start state
 * that fadeSlideIn sets before it animates.
 */
package com.obtanor.atworkseries.doctor_v2.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ViewAnimations {

    /**
     * @param v The view to collapse
     */
    public static void collapse(final View v) {
        // Uses the last measured height, so the view should already be laid out; a height of 0
        // gives a 0 ms run.
        final int initialHeight = v.getMeasuredHeight();

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // On the final frame the view is hidden, and its height param keeps the value set
                // on the frame before.
                if (interpolatedTime == 1) {
                    v.setVisibility(View.GONE);
                }
                else {
                    // Example: a 300 px view at half time gets 300 - 150 = 150 px. At density 2.0
                    // the whole run lasts 150 ms.
                    v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // 1dp/ms
        a.setDuration((int) (initialHeight / v.getContext().getResources().getDisplayMetrics().density));
        v.startAnimation(a);
    }

    /**
     * @param v The view to expand
     */
    public static void expand(final View v) {
        Animation a = createExpandAnimation(v);
        v.startAnimation(a);
    }

    private static Animation createExpandAnimation(final View v) {
        // Measures at the parent's exact width with unbounded height to get the full content
        // height, so v must already have a parent.
        v.measure(View.MeasureSpec.makeMeasureSpec(((View) v.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int targetHeight = v.getMeasuredHeight();

        // Height drops to 0 before the view is made visible, so it does not show at full size
        // before the first frame.
        v.getLayoutParams().height = 0;
        v.setVisibility(View.VISIBLE);
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // The last frame switches to WRAP_CONTENT, so the view can follow later content
                // changes instead of keeping the measured pixel height.
                v.getLayoutParams().height = interpolatedTime == 1
                        ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : (int) (targetHeight * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // 1dp/ms
        a.setDuration((int) (targetHeight / v.getContext().getResources().getDisplayMetrics().density));
        v.startAnimation(a);

        return a;
    }

    /**
     * Returns isExpanding, so a caller can rotate the arrow and store the new state in one call.
     */
    public static boolean rotateArrow(final View arrow, boolean isExpanding) {
            arrow.animate()
                    .setDuration(200)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                        }
                    })
                    .rotation(isExpanding ? 135F : 0F);

        return isExpanding;
    }

    public static void hideInstantly(View v) {
        v.setVisibility(View.GONE);
        v.setTranslationY(v.getHeight());
        v.setAlpha(0f);
    }

    public static void fadeSlideIn(final View v) {
        v.setVisibility(View.VISIBLE);
        v.setAlpha(0f);
        v.setTranslationY(v.getHeight());
        // animate() returns the view's one shared animator, so this listener replaces any listener
        // left by fadeSlideOut, which would set the view GONE when this fade-in ends.
        v.animate()
                .setDuration(200)
                .translationY(0)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                    }
                })
                .alpha(1f)
                .start();
    }

    /**
     * Resets to fully shown first, so the run always starts from the same state; the view becomes
     * GONE only when the slide finishes.
     */
    public static void fadeSlideOut(final View v) {
        v.setVisibility(View.VISIBLE);
        v.setAlpha(1f);
        v.setTranslationY(0);
        v.animate()
                .setDuration(200)
                .translationY(v.getHeight())
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        v.setVisibility(View.GONE);
                        super.onAnimationEnd(animation);
                    }
                })
                .alpha(0f)
                .start();
    }
}
