/*
 * Packs a feed tier, a level and a visible position into one int view id, offset from a fixed base
 * value.
 */
package com.syrira.android.util;

import com.syrira.android.util.feed.FeedTier;

@Deprecated
public class FeedContainerId {
	private static final int BASE_ID = 0x7FFF0000;
	private static final int MAX_FEED_VISIBLE_POSITIONS = 16;
	private static final int MAX_TIERS = FeedTier.values().length;
	private FeedTier feedTier;
	private int level;
	private int position;

	public FeedContainerId(FeedTier tier, int level, int position) {
		feedTier = tier;
		this.level = level;
		this.position = position;
	}

	public int generateId() {
		// Position wraps modulo 16, so positions 2 and 18 give the same id; each level spans
		// MAX_TIERS×16 slots, and each tier spans 16 slots within a level.
		return BASE_ID + (level * MAX_TIERS * MAX_FEED_VISIBLE_POSITIONS)
				+ (feedTier.ordinal() * MAX_FEED_VISIBLE_POSITIONS) + (position % MAX_FEED_VISIBLE_POSITIONS);
	}

	public int getPosition() {
		return position;
	}

	public FeedTier getFeedTier() {
		return feedTier;
	}

	public int getLevel() {
		return level;
	}

}
