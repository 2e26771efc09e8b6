/*
 * State for the feed pager whose tier and feed position can change while the state is alive,
 * through the setters below. Setup on enter depends on whether the state came from a super pull. A
 * tab change is passed to the pager screen as the new tier's ordinal.
 */
package com.syrira.android.states;

import android.view.View;

import com.syrira.android.presenter.fragment.screens.FeedPagerScreen;
import com.syrira.android.presenter.fragment.screens.ScreenFragment;
import com.syrira.android.presenter.mainact.ScreenHolder;
import com.syrira.android.presenter.mainact.StateStack;
import com.syrira.android.presenter.mainact.StateStack.StateFlag;
import com.syrira.android.presenter.mainact.ViewHolder;
import com.syrira.android.presenter.mainact.ViewHolder.BarStyle;
import com.syrira.android.util.feed.FeedTier;
import com.syrira.android.util.feed.group.FeedGroup;

import java.util.EnumSet;
import java.util.Set;

public class FeedState extends FeedGroupState {
	
	private FeedTier currentTier;
	private int feedPos;
	
	public FeedState(FeedGroup feedGroup, FeedTier initTier, int initFeedPos) {
		super(feedGroup);
		currentTier = initTier;
		feedPos = initFeedPos;
	}
	
	@Override
	protected void onSetupUI(final ViewHolder viewHolder, ScreenHolder screenHolder, Set<StateFlag> flags) {
		viewHolder.resetAnimModes();
		
		// After a super pull the navbar is moved up by its own height, off the top, and the tab
		// host is reset to 0; otherwise both bars are shown in the normal way.
		if (flags.contains(StateFlag.FROM_SUPERPULL)) {
			View navbar = viewHolder.getNavbar();
			navbar.setTranslationY(-navbar.getHeight());
			viewHolder.getTabHost().setTranslationY(0);
		} else {
			viewHolder.getTabHost().setTranslationY(0);
			viewHolder.showBars();
		}
	}
	
	@Override
	public void onTabSet(StateStack sa, FeedTier newTier) {
		// Only a real tier change reaches the pager, and the page comes from the enum ordinal, so
		// the FeedTier order must match the pager's page order.
		if (currentTier != newTier) {
			int pos = newTier.ordinal();
			sa.activity.getScreenHolder().getFeedPagerScreen().onTabChange(pos);
		}
	}
	
	@Override
	protected BarStyle getBarStyle() {
		return BarStyle.FEED;
	}
	
	@Override
	protected ScreenFragment getFragment(ScreenHolder screenHolder) {
		return screenHolder.getFeedPagerScreen();
	}
	
	@Override
	public FeedTier getCurrentTier() {
		return currentTier;
	}
	
	@Override
	public EnumSet<FeedTier> getTiers() {
		// Always the article tiers, even if the group is a search group.
		return FeedTier.ARTICLE_TIERS;
	}
	
	@Override
	protected String getChannelText() {
		return getFeedGroup().filter;
	}
	
	@Override
	public boolean onInterceptPush(StateStack sa, State newState, Set<StateFlag> flags) {
		FeedPagerScreen screen = sa.activity.getScreenHolder().getFeedPagerScreen();
		// Pushes are intercepted only while the feed pager is in a transition.
		return screen.isTransitioning();
	}
	
	public int getFeedPos() {
		return feedPos;
	}
	
	public void setFeedPos(int inFeedPos) {
		feedPos = inFeedPos;
	}
	
	public void setTier(FeedTier tier) {
		currentTier = tier;
	}
	
}
