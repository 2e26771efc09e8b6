/*
 * Gives empty implementations of all three AnimationListener callbacks, so an anonymous subclass
 * can override only, say, onAnimationEnd.
 */
package com.syrira.android.util.listeners;

import android.view.animation.Animation;

/**
 * An Animation.AnimationListener that does nothing, so listeners override only what they need.
 */
public class AnimationListenerAdapter implements Animation.AnimationListener {

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
