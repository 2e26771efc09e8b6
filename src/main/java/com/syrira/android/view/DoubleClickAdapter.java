/*
 * Click listener that turns two clicks arriving within half a second (500,000,000 ns of
 * System.nanoTime) into one onDoubleClick call; clicks are ignored while no listener is set.
 */
package com.syrira.android.view;

import android.view.View;

public class DoubleClickAdapter implements View.OnClickListener {

	public static interface OnDoubleClickListener {
		public void onDoubleClick(View v);
	}

	private static final long DOUBLE_CLICK_INTERVAL = 500000000;

	private OnDoubleClickListener onDoubleClickListener;
	private long lastClickTime = -1;

	@Override
	public void onClick(View v) {
		if (onDoubleClickListener != null) {
			long newTime = System.nanoTime();
			if (lastClickTime > -1
					&& (newTime - lastClickTime) < (DOUBLE_CLICK_INTERVAL)) {
				onDoubleClickListener.onDoubleClick(v);
				// Resetting here means a third quick click starts a new pair instead of firing
				// again.
				lastClickTime = -1;
			} else {
				lastClickTime = newTime;
			}
		}
	}

	public void setOnDoubleClickListener(OnDoubleClickListener l) {
		onDoubleClickListener = l;
	}
}
