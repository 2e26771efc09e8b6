/*
 * Every one of the four constructors calls super and then init, so JavaScript is on however the
 * view is made, whether from a layout or from code.
 */
package com.syrira.android.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * A WebView with JavaScript on: the velocity graph page, embeds and gallery pages run scripts.
 */
public class WebViewEx extends WebView {

	public WebViewEx(Context context) {
		super(context);
		init();
	}

	public WebViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public WebViewEx(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * WebView's four-argument constructor with privateBrowsing is deprecated; the annotation only
	 * silences that warning.
	 */
	@SuppressWarnings("deprecation")
	public WebViewEx(Context context, AttributeSet attrs, int defStyle, boolean privateBrowsing) {
		super(context, attrs, defStyle, privateBrowsing);
		init();
	}

	/**
	 * SuppressLint only silences the lint check on enabling JavaScript; it changes nothing at run
	 * time.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void init() {
		getSettings().setJavaScriptEnabled(true);
	}
}
