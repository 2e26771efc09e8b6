/*
 * Reads the gesture's pixel sizes, durations and arrow angles once, at construction, into final
 * fields that the modes and handlers read as fixed numbers.
 */
package com.syrira.android.presenter.superpull;

import android.content.res.Resources;
import android.view.View;

import com.syrira.android.phoenix.R;
import com.syrira.android.presenter.mainact.ViewHolder;

/** Stores dimension, duration and angle values. */
public class SuperPullValues {

	public final int viewportH;
	public final int picH;
	public final int picW;
	public final int peekH;
	public final int arrowTresholdH;
	public final int lightPullTresholdH;
	public final int superPullTresholdH;
	public final int minTeaserH;
	public final int maxTeaserH;

	public final int rotateDuration;
	public final int lightPullDuration;
	public final int superPullDuration;
	public final int promptAniDuration;

	public final int disengageAngle;
	public final int engageAngle;

	public SuperPullValues(Resources res, ViewHolder viewHolder) {		
		View tabbar = viewHolder.getTabHost();

		// Screen height minus the tab bar plus its top shadow, e.g. 1920 - 150 + 10 = 1780.
		// Heights are read once here, so views not yet laid out contribute 0.
		viewportH = viewHolder.getScreenH()
				- tabbar.getHeight()
				+ tabbar.findViewById(R.id.tab_shadow_top).getHeight();

		picH = viewHolder.getPicH();
		// Picture width is taken as the full screen width.
		picW = viewHolder.getScreenW();
		
		peekH = res.getDimensionPixelSize(R.dimen.height_peek);
		arrowTresholdH = res.getDimensionPixelSize(R.dimen.height_arrow_rotate_threshold);
		lightPullTresholdH = res.getDimensionPixelSize(R.dimen.height_light_pull_threshold);
		superPullTresholdH = res.getDimensionPixelSize(R.dimen.height_super_pull_threshold);
		minTeaserH = res.getDimensionPixelSize(R.dimen.min_height_teaser);
		// The tallest teaser equals the picture height rather than a resource value.
		maxTeaserH = picH;

		// Durations and angles are plain integers from resources, stored unconverted.
		rotateDuration = res.getInteger(R.integer.duration_arrow_rotate);
		lightPullDuration = res.getInteger(R.integer.duration_light_pull_scroll);
		superPullDuration = res.getInteger(R.integer.duration_super_pull_scroll);
		promptAniDuration = res.getInteger(R.integer.duration_super_pull_shrink);

		disengageAngle = res.getInteger(R.integer.angle_arrow_start);
		engageAngle = res.getInteger(R.integer.angle_arrow_end);		
	}
}
