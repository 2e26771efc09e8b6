/*
 * Behaves exactly as ViewPager: both constructors only pass their arguments to super, and the
 * two-argument one is the one layout inflation calls.
 */
package com.syrira.android.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The article pager (share, article and comments pages), declared in its layout. Swiping is held
 * off by the screen's scroll blocker overlay while an article loads.
 */
public class LockableViewPager extends ViewPager {

	public LockableViewPager(Context context) {
		super(context);
	}

	public LockableViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
