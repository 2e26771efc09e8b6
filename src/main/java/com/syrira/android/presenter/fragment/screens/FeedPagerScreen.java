/*
 * Shows one feed page per article tier in a ViewPager whose position stays in step with the header
 * tabs and the feed state's current tier. On entry of a new screen, a queued step wires the
 * page-change listener and adapter, jumps to the state's tier, enters every page and restores the
 * scroll position of the first page only. Pages are created lazily and cached by tier. On exit,
 * every page is exited at once and the pager is detached in a queued step.
 */
package com.syrira.android.presenter.fragment.screens;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syrira.android.phoenix.R;
import com.syrira.android.presenter.fragment.pages.FeedPage;
import com.syrira.android.presenter.mainact.StateStack;
import com.syrira.android.states.FeedState;
import com.syrira.android.states.State;
import com.syrira.android.util.feed.FeedTier;
import com.syrira.android.util.omniture.TrackingHelper;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Set;

/**
 * Feed pager screen holding one page per article feed tier.
 */
public class FeedPagerScreen extends ScreenFragment {

    /**
     * Created on first use by getPage. It holds one page per tier for the fragment's lifetime.
     */
    private EnumMap<FeedTier, FeedPage> cachedPages;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_feed_pager, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Keeps two pages on each side alive, so nearby tiers are not rebuilt when swiping.
        getPager().setOffscreenPageLimit(2);
    }

    /** Switches the pager to the given tab position. */
    public void onTabChange(int pos) {
        getPager().setCurrentItem(pos);
    }

    /**
     * True as soon as any tier's page reports a transition. Pages not yet created are created by
     * getPage during the check.
     */
    public boolean isTransitioning() {
        boolean transitioning = false;
        for (FeedTier tier : feedSet()) {
            if (getPage(tier).isTransitioning()) {
                transitioning = true;
                break;
            }
        }
        return transitioning;
    }

    private ViewPager getPager() {
        return (ViewPager) findViewById(R.id.feed_pager);
    }

    /** Get set of feed tiers. */
    private EnumSet<FeedTier> feedSet() {
        return FeedTier.ARTICLE_TIERS;
    }

    /** Lazy-load and cache a page given a FeedTier. Also puts it into cache. */
    private FeedPage getPage(FeedTier tier) {
        FeedPage page;
        if (cachedPages == null) {
            cachedPages = new EnumMap<FeedTier, FeedPage>(FeedTier.class);
        }
        // A tier absent from the map gets a new page from FeedPage.from, stored so later calls and
        // the adapter reuse it.
        if (cachedPages.containsKey(tier)) {
            page = cachedPages.get(tier);
        } else {
            page = FeedPage.from(tier);
            cachedPages.put(tier, page);
        }
        return page;
    }

    /**
     * Positions are FeedTier ordinals, while the page count comes from ARTICLE_TIERS. The two
     * agree only while ARTICLE_TIERS holds the leading constants of FeedTier in order.
     */
    private FeedTier tierAt(int pos) {
        return FeedTier.values()[pos];
    }

    private int posOf(FeedTier tier) {
        return tier.ordinal();
    }
    
    @Override
    public void onEnter(final State s, State prev, boolean isNewScreen, Set<StateStack.StateFlag> flags) {
        if (isNewScreen) {
            final FeedState state = (FeedState) s;
            // Read outside the queued step, because only the state and this boolean are captured
            // for it.
            final boolean fromSuperPull = flags.contains(StateStack.StateFlag.FROM_SUPERPULL);
            queue(new Runnable() {
                @Override
                public void run() {
                    final FeedTier initTier = state.getCurrentTier();
                    
                    ViewPager pager = getPager();
                    findViewById(R.id.transition_layer).setVisibility(View.GONE);
                    
                    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
                        @Override
                        public void onPageSelected(int pos) {
                            getViewHolder().setCurrentTab(pos);
                            state.setTier(tierAt(pos));
                            
                            TrackingHelper.setCurrentTab(pos);
                        }
                    };

                    // The listener is attached before the adapter and the jump, so the jump to the
                    // initial tier is reported as well.
                    pager.setOnPageChangeListener(pageChangeListener);
                    pager.setAdapter(new FeedPagerAdapter(getChildFragmentManager()));
                    final int pos = posOf(initTier);
                    pager.setCurrentItem(pos);
                    // The tab is also set directly, so it is right even when the jump fires no
                    // selection event.
                    getViewHolder().setCurrentTab(pos);
                    
                    for (FeedTier tier : feedSet()) {
                        getPage(tier).onEnter(state);
                    }
                    
                    // Only the initial tier's page gets the stored scroll position. The
                    // FROM_SUPERPULL flag is passed along with it.
                    getPage(initTier).setPos(state.getFeedPos(), fromSuperPull);
                }
            });
            
        }
    }
    
    @Override
    public void onExit(State s, State next, boolean isNewScreen) {
        if (isNewScreen) {
            // Pages are exited right away, while the pager teardown waits for the queue.
            for (FeedTier tier : feedSet()) {
                getPage(tier).onExit();
            }
            queue(new Runnable() {
                @Override
                public void run() {
                    ViewPager pager = getPager();
                    pager.setAdapter(null);
                    pager.setOnPageChangeListener(null);
                }
            });
            
        }
    }

    private class FeedPagerAdapter extends FragmentPagerAdapter {

        public FeedPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return getPage(tierAt(position));
        }

        @Override
        public int getCount() {
            return feedSet().size();
        }
    }
}
