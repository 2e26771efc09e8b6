/*
 * Base for states that show a feed group: the group is set once in the constructor and list and
 * summary lookups are forwarded to it. Subclasses decide the current tier and which tiers are
 * offered.
 */
package com.syrira.android.states;

import com.syrira.android.model.pojo.PostSummary;
import com.syrira.android.util.feed.FeedTier;
import com.syrira.android.util.feed.SummaryList;
import com.syrira.android.util.feed.group.FeedGroup;

import java.util.EnumSet;

public abstract class FeedGroupState extends ScreenFragmentState {
	
	private final FeedGroup feedGroup;
	
	protected FeedGroupState(FeedGroup inFeedGroup) {
		feedGroup = inFeedGroup;
	}
	
	public FeedGroup getFeedGroup() {
		return feedGroup;
	}
	
	public SummaryList getList(FeedTier tier) {
		return feedGroup.getList(tier);
	}
	
	/**
	 * A feed position is passed on as given, and the group turns it into a summary; getSummary
	 * takes a plain summary index instead.
	 */
	public PostSummary getSummaryFromFeedPos(FeedTier tier, int feedPos) {
		return feedGroup.getSummaryFromFeedPos(tier, feedPos);
	}
	
	public PostSummary getSummary(FeedTier tier, int summaryIndex) {
		return feedGroup.getSummary(tier, summaryIndex);
	}
	
	public abstract FeedTier getCurrentTier();
	
	public abstract EnumSet<FeedTier> getTiers();
	
}
