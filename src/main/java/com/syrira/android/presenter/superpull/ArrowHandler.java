/*
 * Rotates the arrow view between a disengaged and an engaged angle as the scroll position crosses
 * the light-pull threshold. SuperPullHandler forwards each scroll event to onScroll, which picks
 * the target side, and startRotation animates toward it with a ValueAnimator only when that target
 * changes. A running animation is cancelled first, so a reversal starts from the current angle.
 * setEngageAllowed(false) forces every later target to the disengaged angle.
 */
package com.syrira.android.presenter.superpull;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;

public class ArrowHandler {
    public final SuperPullHandler superPullHandler;
    public final View arrowView;
    public final SuperPullValues vals;

    private boolean engageAllowed;
    /**
     * Last requested target, not the arrow's visual state; starts false, which matches the
     * disengaged angle set in the constructor.
     */
    private boolean isEngage;
    private ValueAnimator rotateAni;

    public ArrowHandler(SuperPullHandler handler) {
        superPullHandler = handler;
        arrowView = handler.views.arrow;
        engageAllowed = true;
        vals = handler.vals;

        resetArrowAngle();
    }

    /**
     * Exact float comparison, so this is true only when the rotation sits exactly on engageAngle;
     * an arrow stopped midway by a cancel does not count.
     */
    public boolean isFullyEngaged() {
        return arrowView.getRotation() == vals.engageAngle;
    }

    public void setEngageAllowed(boolean allowed) {
        engageAllowed = allowed;
    }

    public void onScroll(ScrollData scrollData) {
        // Engages only when scrollY is strictly past the LIGHT_PULL point; scrollY equal to the
        // point counts as disengaged.
        int tresholdPos = scrollData.getPoint(ScrollData.ScrollPoint.LIGHT_PULL);
        startRotation(tresholdPos < scrollData.scrollY);
    }

    public void resetArrowAngle() {
        arrowView.setRotation(vals.disengageAngle);
    }

    private void startRotation(boolean isEngage) {
        if (!engageAllowed)
            isEngage = false;

        if (this.isEngage == isEngage) // to ensure it's only called once
            return;

        // Cancelling fires onAnimationCancel, which clears rotateAni; the new animation then
        // starts from whatever angle the old one reached.
        if (rotateAni != null)
            rotateAni.cancel();

        float start = arrowView.getRotation();
        float end = isEngage ? vals.engageAngle : vals.disengageAngle;

        // No animator is needed when the arrow already rests on the target, e.g. a disengage
        // request right after resetArrowAngle.
        if (start == end)
            rotateAni = null;
        else {
            rotateAni = ValueAnimator.ofFloat(start, end);
            rotateAni.addListener(animatorListener);
            rotateAni.addUpdateListener(updateListener);
            rotateAni.setDuration(vals.rotateDuration);
            rotateAni.start();
        }

        this.isEngage = isEngage;
    }

    /**
     * Clearing the reference on end or cancel means a later startRotation only cancels an animator
     * that is still live.
     */
    private final Animator.AnimatorListener animatorListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            rotateAni = null;
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            rotateAni = null;
        }
    };

    private final ValueAnimator.AnimatorUpdateListener updateListener =
            new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            float rotation = (float) animation.getAnimatedValue();
            arrowView.setRotation(rotation);
        }
    };
}
