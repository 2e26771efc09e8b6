/*
 * State for the search screen over a feed group, with its tier fixed at SEARCH_ARTICLE. On a
 * normal entry the search bars are applied at once. After a super pull it first shows the feed bar
 * and animates the tab host upward, and applies the search bars when that animation ends.
 * initFeedPos is only stored and handed back through its getter.
 */
package com.syrira.android.states;

import android.view.View;

import com.syrira.android.presenter.fragment.screens.ScreenFragment;
import com.syrira.android.presenter.fragment.screens.SearchScreen;
import com.syrira.android.presenter.mainact.ScreenHolder;
import com.syrira.android.presenter.mainact.StateStack;
import com.syrira.android.presenter.mainact.StateStack.StateFlag;
import com.syrira.android.presenter.mainact.ViewHolder;
import com.syrira.android.presenter.mainact.ViewHolder.BarStyle;
import com.syrira.android.util.feed.FeedTier;
import com.syrira.android.util.feed.group.FeedGroup;
import com.syrira.android.util.helpers.ViewUtil;

import java.util.EnumSet;
import java.util.Set;

public class SearchState extends FeedGroupState {
	
	private int initFeedPos;
	
	public SearchState(FeedGroup feedGroup, int inInitFeedPos) {
		super(feedGroup);
		initFeedPos = inInitFeedPos;
	}
	
	@Override
	protected void onSetupUI(final ViewHolder viewHolder, ScreenHolder screenHolder, Set<StateFlag> flags) {		
		// Both branches use this one runnable, so the search bar setup runs once, either now or as
		// the animation's end action.
		Runnable r = new Runnable() {
			@Override
			public void run() {
				viewHolder.setSearchFields(getFeedGroup().filter);
				viewHolder.setBarStyle(BarStyle.SEARCH);
				viewHolder.resetAnimModes();
				viewHolder.showBars();
			}
		};
		
		if (flags.contains(StateFlag.FROM_SUPERPULL)) {
			viewHolder.setBarStyle(BarStyle.FEED);
			
			View tabHost = viewHolder.getTabHost();
			View navbar = viewHolder.getNavbar();
			// The navbar goes up by the tab host's height; with a tab host of 120px the navbar
			// moves to -120 and the tab host animates from 0 to -120.
			int navbarY = -tabHost.getHeight();
			navbar.setTranslationY(navbarY);
			tabHost.setTranslationY(0);
			ViewUtil.withEndAction(tabHost.animate().translationY(navbarY), r);
		} else {
			r.run();
		}
	}
	
	@Override
	protected BarStyle getBarStyle() {
		// Returns null; the SEARCH style is set by the runnable in onSetupUI instead.
		return null;
	}
	
	@Override
	protected ScreenFragment getFragment(ScreenHolder screenHolder) {
		return screenHolder.getSearchScreen();
	}
	
	@Override
	public FeedTier getCurrentTier() {
		return FeedTier.SEARCH_ARTICLE;
	}
	
	@Override
	public EnumSet<FeedTier> getTiers() {
		return FeedTier.SEARCH_TIERS;
	}
	
	@Override
	protected String getChannelText() {
		return null;
	}
	
	@Override
	public boolean onInterceptPush(StateStack sa, State newState, Set<StateFlag> flags) {
		SearchScreen screen = sa.activity.getScreenHolder().getSearchScreen();
		// Pushes are intercepted only while the search screen is in a transition.
		return screen.isTransitioning();
	}
	
	public int getInitFeedPos() {
		return initFeedPos;
	}
}
