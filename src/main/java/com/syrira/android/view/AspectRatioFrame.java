/*
 * FrameLayout that can derive one side of its size from the other using a width:height ratio, read
 * from the aspectRatioWidth and aspectRatioHeight attributes or set with setAspectRatio.
 */
package com.syrira.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.syrira.android.phoenix.R;

public class AspectRatioFrame extends FrameLayout {
	private int aspectW;
	private int aspectH;
	
	public AspectRatioFrame(Context context) {
		super(context);
	}
	
	public AspectRatioFrame(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}
	
	public AspectRatioFrame(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}
	
	private void init(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioFrame);
		// A default of 0 disables resizing.
		aspectW = a.getInt(R.styleable.AspectRatioFrame_aspectRatioWidth, 0);
		aspectH = a.getInt(R.styleable.AspectRatioFrame_aspectRatioHeight, 0);
		a.recycle();
	}
	
	/**
	 * Takes effect on the next measure pass; this method requests none.
	 */
	public void setAspectRatio(int w, int h) {
		aspectW = w;
		aspectH = h;
	}
	
	public int getAspectW() {
		return aspectW;
	}
	
	public int getAspectH() {
		return aspectH;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Acts only when both ratio parts are positive: a zero incoming height is computed from
		// the width, otherwise a zero width is computed from the height, and nonzero sizes pass
		// through unchanged.
		if (aspectW > 0 && aspectH > 0) {
			int origW = MeasureSpec.getSize(widthMeasureSpec);
			int origH = MeasureSpec.getSize(heightMeasureSpec);
			if (origH == 0) {
				// Multiplies before dividing to keep precision in integer math; e.g. ratio 16:9
				// with width 1600 gives 9*1600/16 = 900, which is forced as an EXACTLY height.
				int calcH = aspectH * origW / (aspectW);
				heightMeasureSpec = MeasureSpec.makeMeasureSpec(calcH, MeasureSpec.EXACTLY);
			} else
			if (origW == 0) {
				int calcW = aspectW * origH / (aspectH);
				widthMeasureSpec = MeasureSpec.makeMeasureSpec(calcW, MeasureSpec.EXACTLY);
			}
			
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
