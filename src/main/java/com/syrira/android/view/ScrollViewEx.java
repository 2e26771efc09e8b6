/*
 * Extends ScrollView with touch, fling and stop notifications, plus optional hard stops on the
 * vertical scroll position. A touch release, a zero-velocity fling and the end of a duration
 * animation all lead to scrollStopTask. That task reads scrollY every SCROLL_STOP_DELAY
 * milliseconds until two reads match, then reports a stop. flingCounter goes up with each real
 * fling and down once per reported stop, so isFlinging stays true while the position is being
 * polled. onScrollChanged clamps the position to scrollLimit, or to flingLimit while flinging, and
 * halts motion through fling(0).
 */
package com.syrira.android.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class ScrollViewEx extends ScrollView {

	public static interface OnScrollChangedListener {
		boolean onScrollChanged(ScrollViewEx v, int l, int t, int oldl, int oldt, boolean fling);
	}
	
	public static interface OnScrollStoppedListener {
		void onScrollStopped(ScrollViewEx v, boolean fling);
	}
	
	public static interface OnTouchChangeListener {
		void onTouchChange(ScrollViewEx v, boolean touchDown);
	}
	
	/**
	 * Milliseconds between two reads of scrollY in the stop check; a stop is reported only when
	 * the position has not moved over one such interval.
	 */
	private final int SCROLL_STOP_DELAY = 64;
	private OnScrollChangedListener onScrollChangedListener;
	private OnScrollStoppedListener onScrollStoppedListener;
	private OnTouchChangeListener onTouchChangeListener;
	private boolean isTouchDown;
	private ObjectAnimator scrollAnimator;
	/**
	 * A negative value means no limit. Any value of zero or more is active, so 0 pins the view to
	 * the top. init and the remove methods store -1.
	 */
	private int scrollLimit;
	private int flingLimit;
	private int initialPos;
	/**
	 * Count of flings started but not yet closed by a reported stop; decrementFling never takes it
	 * below zero.
	 */
	private int flingCounter;
	
	public ScrollViewEx(Context context){
		super(context);
		init();
	}
	
	public ScrollViewEx(Context context, AttributeSet attrs){
		super(context, attrs);
		init();
	}

	public ScrollViewEx(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		init();
	}
	
	private void init() {
		scrollLimit = -1;
		flingLimit = -1;
	}
	
	private void incrementFling() {
		flingCounter++;
	}
	
	private void decrementFling() {
		if(flingCounter > 0) flingCounter--;
	}
	
	public OnScrollChangedListener getOnScrollChangedListener() {
		return onScrollChangedListener;
	}
	
	public void setOnScrollChangedListener(OnScrollChangedListener l) {
		onScrollChangedListener = l;
	}
	
	public OnScrollStoppedListener getOnScrollStoppedListener() {
		return onScrollStoppedListener;
	}
	
	public void setOnScrollStoppedListener(OnScrollStoppedListener l) {
		onScrollStoppedListener = l;
	}
	
	public OnTouchChangeListener getOnTouchChangeListener() {
		return onTouchChangeListener;
	}
	
	public void setOnTouchChangeListener(OnTouchChangeListener onTouchChangeListener) {
		this.onTouchChangeListener = onTouchChangeListener;
	}
	
	public void setScrollLimit(int scrollLimit) {
		this.scrollLimit = scrollLimit;
	}
	
	public void removeScrollLimit() {
		setScrollLimit(-1);
	}
	
	public int getScrollLimit() {
		return scrollLimit;
	}
	
	public boolean hasScrollLimit() {
		return scrollLimit >= 0;
	}
	
	public void setFlingLimit(int flingLimit) {
		this.flingLimit = flingLimit;
	}

	public void removeFlingLimit() {
		setFlingLimit(-1);
	}
	
	public int getFlingLimit() {
		return flingLimit;
	}
	
	public boolean hasFlingLimit() {
		return flingLimit >= 0;
	}
	
	public boolean isFlinging() {
		return flingCounter > 0;
	}
	
	public boolean isTouchDown() {
		return isTouchDown;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		boolean lastTouchdown = isTouchDown;
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			isTouchDown = true;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			isTouchDown = false;
			postScrollerTask();
			break;
		}
		if (lastTouchdown != isTouchDown && getOnTouchChangeListener() != null) {
			getOnTouchChangeListener().onTouchChange(this, isTouchDown);
		}
		return super.onTouchEvent(e);
	}
	
	@Override
	public void fling(int velocityY) {
		if (hasFlingLimit() && getScrollY() >= flingLimit) {
			velocityY = 0;
		}
		if (velocityY == 0) {
			flingCounter = Math.min(flingCounter, 1);
			postScrollerTask();
		}
		else {
			incrementFling();
		}
		super.fling(velocityY);
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		if (oldt != t) {
			int limit = -1;
			if (hasScrollLimit() && t >= scrollLimit) limit = scrollLimit;
			else if (isFlinging() && hasFlingLimit() && t >= flingLimit) {
				limit = flingLimit;
			}
			if (limit >= 0) {
				t = limit;
				setScrollY(t);
				fling(0);
			}
		}
		
		boolean handled = (onScrollChangedListener != null)
			? onScrollChangedListener.onScrollChanged(this, l, t, oldl, oldt, isFlinging())
			: false;
		if (!handled) super.onScrollChanged(l, t, oldl, oldt);
	}
	
	/**
	 * Animates the scrollY property from the current position to y over duration milliseconds,
	 * cancelling any earlier animation first. On end or cancel, the stop check runs at once rather
	 * than after a delay.
	 */
	public void smoothScrollWithDuration(int y, int duration) {
		if (scrollAnimator != null) scrollAnimator.cancel();
		scrollAnimator = ObjectAnimator.ofInt(this, "scrollY", getScrollY(), y);
		scrollAnimator.setDuration(duration);
		scrollAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// A cancel ends the animation here and then again from the animator itself.
				if (scrollAnimator != animation) return;
				scrollAnimator = null;
				// Setting initialPos to the current position means the immediate run of
				// scrollStopTask sees no movement, so a stop is always reported when the animation
				// ends or is cancelled.
				initialPos = getScrollY();
				scrollStopTask.run();
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {
				onAnimationEnd(animation);
			}
		});
		scrollAnimator.start();
	}
	
	public boolean scrollAnimatorIsRunning() {
		return scrollAnimator == null ? false : scrollAnimator.isRunning();
	}
	
	public void cancelScrollWithDuration() {
		if (scrollAnimator != null) scrollAnimator.cancel();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		// Cancelling here also runs the animator's end listener, so a stop check runs before the
		// view leaves the window.
		if (scrollAnimator != null) {
			scrollAnimator.cancel();
			scrollAnimator = null;
		}
		super.onDetachedFromWindow();
	}
	
	private void postScrollerTask() {
		initialPos = getScrollY();
		postDelayed(scrollStopTask, SCROLL_STOP_DELAY);
	}
	
	/**
	 * Reports a stop and lowers the fling count when scrollY matches the position saved at the
	 * previous run. Otherwise it saves the new position and polls again after SCROLL_STOP_DELAY,
	 * so a long fling is polled repeatedly until it settles.
	 */
	private final Runnable scrollStopTask = new Runnable() {
		@Override
		public void run() {
			if (initialPos == getScrollY()) {
				if (onScrollStoppedListener != null) {
					onScrollStoppedListener.onScrollStopped(ScrollViewEx.this, isFlinging());
				}
				decrementFling();
			}
			else {
				initialPos = getScrollY();
				postScrollerTask();
			}
		}
	};
	
}
