/*
 * Shows search results in one FeedPage for the SEARCH_ARTICLE tier, placed in a container view. On
 * entry of a new screen, a queued step adds the page if the container is empty, then enters it
 * with the search state and restores its initial position. On exit, the page is exited.
 */
package com.syrira.android.presenter.fragment.screens;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syrira.android.phoenix.R;
import com.syrira.android.presenter.fragment.pages.FeedPage;
import com.syrira.android.presenter.mainact.StateStack;
import com.syrira.android.states.SearchState;
import com.syrira.android.states.State;
import com.syrira.android.util.feed.FeedTier;

import java.util.Set;

/**
 * Search screen
 */
public class SearchScreen extends ScreenFragment {
    /**
     * Created once on first use, and the same instance is added to the container.
     */
    private FeedPage cachedFeedPage;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search, container, false);
    }
    
    private FeedPage getFeedPage() {
        if (cachedFeedPage == null) {
            cachedFeedPage = FeedPage.from(FeedTier.SEARCH_ARTICLE);
        }
        return cachedFeedPage;
    }
    
    public boolean isTransitioning() {
        return getFeedPage().isTransitioning();
    }
    
    @Override
    public void onEnter(final State s, State prev, boolean isNewScreen, Set<StateStack.StateFlag> flags) {
        if (isNewScreen) {
            final SearchState state = (SearchState) s;
            final boolean fromSuperPull = flags.contains(StateStack.StateFlag.FROM_SUPERPULL);
            queue(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.transition_layer).setVisibility(View.GONE);
                    FeedPage feedPage = getFeedPage();
                    FragmentManager mgr = getChildFragmentManager();
                    int containerId = R.id.feed_page_container;
                    // The page is added only when the container is empty, so entering again does
                    // not replace the fragment already shown.
                    if (mgr.findFragmentById(containerId) == null) {
                        mgr.beginTransaction()
                                .replace(containerId, feedPage)
                                .commit();
                    }
                    feedPage.onEnter(state);
                    // The initial feed position is applied with the FROM_SUPERPULL flag read from
                    // the flags before queueing.
                    feedPage.setPos(state.getInitFeedPos(), fromSuperPull);
                }
            });
            
        }
    }
    
    @Override
    public void onExit(State s, State next, boolean isNewScreen) {
        if (isNewScreen) {
            // Only the page is exited. The fragment stays in its container for the next entry.
            getFeedPage().onExit();
        }
    }

}
