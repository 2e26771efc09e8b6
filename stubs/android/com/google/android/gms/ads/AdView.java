/*
 * Stand-in for Google Mobile Ads' AdView (an ad service): a banner-high grey box, usable from
 * layouts, that shows the word "Ad" once an ad is loaded and goes blank when destroyed. It fetches
 * nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A TextView that needs no ad size or ad unit id, where the library's AdView is a ViewGroup that
 * needs both before loadAd.
 */
public class AdView extends TextView {

	public AdView(Context context) {
		this(context, null);
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);
		setBackgroundColor(0xFFCCCCCC);
		setTextColor(0xFF333333);
		setMinHeight(Math.round(50 * getResources().getDisplayMetrics().density));
	}

	public void loadAd(AdRequest request) {
		Log.v("AdView", "loadAd, test devices " + request.testDevices);
		setText("Ad");
	}

	public void destroy() {
		setText(null);
	}
}
