/*
 * Adds nothing to ImageButton: each constructor only passes its arguments to super, and the
 * two-argument one is the one layout inflation calls.
 */
package com.syrira.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * The share card's back and share buttons, declared in its layout.
 */
public class ImageButtonEx extends ImageButton {

	public ImageButtonEx(Context context) {
		super(context);
	}

	public ImageButtonEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ImageButtonEx(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
