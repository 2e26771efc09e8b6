/*
 * Shows one tier of summary cards (new, hot, rising or search) as a list inside a pull-to-refresh
 * layout, with a padding header row and ad rows mixed in. onEnter binds the tier's SummaryList
 * from a FeedGroupState through FeedAdapter and sets a scroll callback that asks the FeedGroup to
 * load more. FeedCallback then refreshes the adapter, inline warnings and tracking when a load
 * finishes or fails. onExit unbinds the adapter and scroll listener, and both callbacks check for
 * a null adapter so that loads finishing after exit are ignored. View work from onEnter, onExit,
 * setPos and load errors goes through queue as Runnables, while graphRegister and adMobViewCache
 * hold card web views and ad views that are paused or destroyed along with the fragment's view.
 */
package com.syrira.android.presenter.fragment.pages;

import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.syrira.android.model.pojo.AbstractPost;
import com.syrira.android.model.pojo.PostSummary;
import com.syrira.android.phoenix.R;
import com.syrira.android.presenter.AdMobViewCache;
import com.syrira.android.presenter.ArticleTransitionHandler;
import com.syrira.android.presenter.CardFactory;
import com.syrira.android.presenter.FragmentQueue;
import com.syrira.android.presenter.InlineFeedWarning;
import com.syrira.android.presenter.ShareCardController;
import com.syrira.android.presenter.WebViewRegister;
import com.syrira.android.presenter.activity.MainActivity;
import com.syrira.android.presenter.fragment.FragmentEx;
import com.syrira.android.presenter.mainact.StateStack;
import com.syrira.android.presenter.mainact.ViewHolder;
import com.syrira.android.states.ArticleState;
import com.syrira.android.states.FeedGroupState;
import com.syrira.android.states.FeedState;
import com.syrira.android.util.feed.FeedCache;
import com.syrira.android.util.feed.FeedTier;
import com.syrira.android.util.feed.FeedUtil;
import com.syrira.android.util.feed.SummaryList;
import com.syrira.android.util.feed.group.FeedGroup;
import com.syrira.android.util.feed.group.MainFeedGroup;
import com.syrira.android.util.feed.group.SearchFeedGroup;
import com.syrira.android.util.listeners.FeedScrollListener;
import com.syrira.android.util.omniture.TrackingHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

/*
 * A page for displaying summary card feeds.
 */
public abstract class FeedPage extends ListFragment {

    /**
     * Receives the fragment's resume and destroy calls below; every list or view change made from
     * outside the fragment's own callbacks is handed to it as a Runnable rather than run directly.
     */
    private final FragmentQueue queue = new FragmentQueue(this);
    private final WebViewRegister graphRegister = new WebViewRegister();
    private final AdMobViewCache adMobViewCache = new AdMobViewCache();
    private SwipeRefreshLayout swipeLayout;
    /**
     * Starts at -1 so that the first finished load always counts as a new page, because getCount()
     * / 10 is never negative.
     */
    private int lastPage = -1;

    /**
     * Maps a tier to its concrete page subclass; any tier other than the four listed gives null,
     * so callers must handle a null page.
     */
    public static FeedPage from(FeedTier type) {
        FeedPage page;
        switch (type) {
        case NEW:
            page = new NewPage();
            break;
        case HOT:
            page = new HotPage();
            break;
        case RISING:
            page = new RisingPage();
            break;
        case SEARCH_ARTICLE:
            page = new SearchPage();
            break;
        default:
            page = null;
        }
        return page;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View listFragmentView = super.onCreateView(inflater, container, savedInstanceState);
        // Overrides canChildScrollUp so that the pull-to-refresh gesture starts only when the list
        // is already at its top. A hidden list reports false, so a pull still refreshes while the
        // list is not shown.
        swipeLayout = new SwipeRefreshLayout(container.getContext()) {
            @Override
            public boolean canChildScrollUp() {
                ListView list = getListView();
                if (list.getVisibility() == View.VISIBLE)
                    return ViewCompat.canScrollVertically(list, -1);
                else
                    return false;
            }
        };
        // Wraps the ListFragment's own view in the refresh layout and returns the wrapper, so the
        // refresh layout becomes the fragment's root view.
        swipeLayout.addView(listFragmentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        swipeLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        swipeLayout.setColorSchemeResources(R.color.syrira_blue, R.color.grey_text);
        Resources r = container.getContext().getResources();
        int start = r.getDimensionPixelOffset(R.dimen.tab_height);
        int end = r.getDimensionPixelOffset(R.dimen.feed_list_padding);
        // Places the refresh spinner's start offset at the tab height and its end offset at the
        // feed padding, both read in pixels from dimension resources.
        swipeLayout.setProgressViewOffset(false, start, end);
        return swipeLayout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        getListView().setDivider(null);
    }

    @Override
    public void onResume() {
        // Image loading and graph web views are resumed only after the framework has resumed the
        // fragment; onPause pauses them in the reverse order, before super.
        super.onResume();
        queue.onResume();
        graphRegister.onResume();
    }

    @Override
    public void onPause() {
        graphRegister.onPause();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // The graph web views and cached ad views belong to the view being torn down, so they are
        // destroyed before super drops the view hierarchy.
        graphRegister.destroyAll();
        adMobViewCache.destroyAll();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        queue.onDestroy();
        super.onDestroy();
    }

    public void onEnter(final FeedGroupState state) {
        queue.put(new Runnable() {
            @Override
            public void run() {
                SummaryList list = state.getList(getTier());

                @SuppressWarnings("deprecation")
                FeedScrollListener.ScrollCallback cb = new FeedScrollListener.ScrollCallback() {
                    // Fired through the PauseOnScrollListener wrapper, which also pauses image
                    // loading during scrolls and flings, and through FeedScrollListener, with the
                    // first and last visible row positions.
                    @Override
                    public void onScroll(final int firstVisibleItem, int lastVisibleItem) {
                        // A bit hacky, but if the list adapter has already
                        // been set to null, then do not bother loading more items.
                        if (getListAdapter() != null) {
                            FeedGroup feedGroup = state.getFeedGroup();
                            FeedGroup.LoadCallback loadCallback = new FeedCallback(feedGroup.filter);
                            // The last visible row lets the group decide whether to fetch more for
                            // this tier; when it does, FeedCallback is told of the result with the
                            // group's filter.
                            feedGroup.checkAndLoadMore(getTier(), lastVisibleItem, loadCallback);
                            if (state instanceof FeedState) {
                                FeedState feedState = (FeedState) state;
                                // Only FeedState stores a scroll position, so other group states
                                // skip this step.
                                feedState.setFeedPos(firstVisibleItem);
                            }
                        }
                    }
                };

                PauseOnScrollListener pauseOnScrollListener = new PauseOnScrollListener(ImageLoader.getInstance(), true, true
                        , new FeedScrollListener(getMainActivity(), cb));

                getListView().setOnScrollListener(pauseOnScrollListener);
                setListAdapter(new FeedAdapter(list));

                swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // The spinner is stopped at once and the reload is posted to run after the
                        // current gesture. Article tiers get a new MainFeedGroup put in FeedCache
                        // before it is opened, while search tiers drop their cached search for the
                        // filter and open a new SearchFeedGroup.
                        swipeLayout.setRefreshing(false);
                        swipeLayout.post(new Runnable() {
                            @Override
                            public void run() {
                                MainActivity mainActivity = FeedPage.this.getMainActivity();
                                StateStack s = mainActivity.getStateStack();
                                final String filter = state.getFeedGroup().filter;
                                if (getTier().isArticleTier()) {
                                    MainFeedGroup feedGroup = new MainFeedGroup(filter);
                                    FeedCache.putMainFeed(feedGroup);
                                    s.openFeed(feedGroup, getTier(), 1);
                                }
                                else if (getTier().isSearchTier()) {
                                    FeedCache.dropSearch(filter);
                                    SearchFeedGroup feedGroup = new SearchFeedGroup(filter);
                                    s.openSearch(feedGroup);
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    public void onExit() {
        queue.put(new Runnable() {
            @Override
            public void run() {
                // Graph web views are destroyed and the scroll listener removed before the adapter
                // is set to null, which is the signal that the scroll callback and FeedCallback
                // check.
                graphRegister.destroyAll();
                getListView().setOnScrollListener(null);
                setListAdapter(null);
            }
        });
    }

    public void setPos(final int pos, final boolean isOneBar) {
        queue.put(new Runnable() {
            @Override
            public void run() {
                // The offset is the tab bar height alone when only one bar is shown, or the tab
                // bar plus the navbar height otherwise. setSelectionFromTop then places row pos
                // that many pixels below the list's top edge.
                ViewHolder viewHolder = getMainActivity().getViewHolder();
                int y;
                if (isOneBar) {
                    y = viewHolder.getTabHost().getHeight();
                }
                else {
                    y = viewHolder.getTabHost().getHeight() + viewHolder.getNavbar().getHeight();
                }
                getListView().setSelectionFromTop(pos, y);
            }
        });
    }

    /**
     * True from a card tap that starts the article transition animation until onTransitionEnd
     * runs.
     */
    private boolean isTransitioning;

    public boolean isTransitioning() {
        return isTransitioning;
    }

    public abstract FeedTier getTier();

    private class FeedAdapter extends BaseAdapter {

        private final SummaryList list;
        /**
         * The padding header row is inflated once and the same view is returned each time row 0 is
         * asked for.
         */
        private View cachedHeaderView;

        public FeedAdapter(SummaryList list) {
            this.list = list;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            // Attempt to pause a potential velocity graph web view.
            checkAndPauseVelocityGraph(convertView);

            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            FeedViewType type = getType(pos);
            View view;
            // Ad rows come from adMobViewCache. For any other row the recycled view is first
            // detached from the ad cache if it held an ad view, then built as a card or the
            // header.
            if (type == FeedViewType.AD) {
                view = adMobViewCache.fetch(convertView, parent);
            }
            else {
                adMobViewCache.detachIfMoPubView(convertView);
                switch (getType(pos)) {
                case CARD:
                    view = createCard(inflater, convertView, parent, list, pos);
                    break;
                case HEADER:
                    if (cachedHeaderView == null) {
                        cachedHeaderView = inflater.inflate(R.layout.padding_feed_list, parent, false);
                    }
                    view = cachedHeaderView;
                    break;
                default:
                    view = null;
                }
            }
            return view;
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public PostSummary getItem(int pos) {
            // Only card rows map to a summary; SummaryList translates the row position, which
            // counts the header and ad rows, into a summary. Header and ad rows give null.
            return getType(pos) == FeedViewType.CARD ? list.getFromFeedPos(getTier(), pos) : null;
        }

        @Override
        public int getCount() {
            // An empty list gives no rows at all, not even the header. Otherwise 20 summaries give
            // 21 rows before ads, and the ads among all the rows, these 21 and the ad rows, are
            // added, so that no ad row pushes the last card out.
            int count;
            if (list.isEmpty()) {
                count = 0;
            }
            else {
                FeedTier tier = getTier();
                count = list.size() + 1; // Add 1 for feed padding.
                if (tier.feedAdsConfiguration.isAdsEnabled()) {
                    int rows = count;
                    // Adding ad rows makes the list longer, which can let more ads fit, so the
                    // loop grows rows until it reaches a fixed point where rows equals count plus
                    // numAds(rows). For example, suppose count is 21, numAds gives 2 for 21 rows
                    // and 3 for 23 or 24 rows: rows goes from 21 to 23 to 24, then stops because
                    // 21 plus 3 is 24.
                    while (rows < count + FeedUtil.numAds(tier, rows)) {
                        rows = count + FeedUtil.numAds(tier, rows);
                    }
                    count = rows;
                }
            }

            return count;
        }

        @Override
        public int getItemViewType(int position) {
            // The enum ordinals give 0 for header, 1 for card and 2 for ad, and getViewTypeCount
            // returns 3 to match, so the ListView recycles each kind only into its own kind.
            return getType(position).ordinal();
        }

        @Override
        public int getViewTypeCount() {
            return FeedViewType.values().length;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Needed because the header row is disabled, so not every row can be clicked.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return getType(position) != FeedViewType.HEADER;
        }

        private FeedViewType getType(int pos) {
            // Row 0 is always the header; every later row is an ad when FeedUtil marks its
            // position for this tier, and a card otherwise.
            return pos == 0 ? FeedViewType.HEADER : FeedUtil.isAdPosition(getTier(), pos) ? FeedViewType.AD : FeedViewType.CARD;
        }
    }

    public enum FeedViewType {
        HEADER, CARD, AD
    }

    /*
     * Called when a summary card's transition animation is done.
     */
    private final Runnable onTransitionEnd = new Runnable() {
        @Override
        public void run() {
            isTransitioning = false;
        }
    };

    private View createCard(LayoutInflater inflater, View convertView, ViewGroup parent, SummaryList list, final int pos) {
        FeedTier tier = getTier();
        PostSummary summary = list.getFromFeedPos(tier, pos);

        ShareCardController ctr;
        // A recycled view is reused only when its tag is FeedViewType.CARD, and its share
        // controller is read from the tag of its social_share child. Otherwise a blank card with a
        // share card is built.
        if (convertView != null && FeedViewType.CARD == convertView.getTag()) {
            ctr = (ShareCardController) convertView.findViewById(R.id.social_share).getTag();
        }
        else {
            convertView = CardFactory.createBlankCard(inflater, parent, tier);
            ctr = CardFactory.addShareCard(inflater, (ViewGroup) convertView);
        }

        // The listeners are made again on every bind so that they carry this row's position and
        // summary rather than the ones the recycled view was last bound to.
        android.view.View.OnClickListener cardListener = createCardListener(convertView, pos);
        android.view.View.OnClickListener shareListener = createShareListener(ctr, summary);

        CardFactory.resetCardFlip(convertView);
        // The card's flip state is reset before it is filled, and the NEW tier is flagged while
        // the graph web view is registered with graphRegister.
        CardFactory.populateCard(convertView, tier == FeedTier.NEW, summary, graphRegister);
        CardFactory.applyListeners(convertView, cardListener, shareListener);

        return convertView;
    }

    private android.view.View.OnClickListener createCardListener(final View card, final int pos) {
        return new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    MainActivity a = getMainActivity();
                    // The state is read from the stack at tap time. If the top state is not a
                    // FeedGroupState, or the parent fragment is not a FragmentEx, the
                    // ClassCastException is caught and the tap only prints a stack trace.
                    FeedGroupState state = (FeedGroupState) a.getStateStack().currState();
                    AbstractPost p = state.getSummaryFromFeedPos(getTier(), pos);
                    // A lead type of "longform", matched in any case, opens an ArticleState with
                    // slide animations. Any other lead type runs the card transition animation
                    // from the tapped card, and isTransitioning stays true until onTransitionEnd
                    // clears it.
                    if (p.getLeadType().equalsIgnoreCase("longform")) {
                        ArticleState newState = new ArticleState(state.getFeedGroup(), state.getCurrentTier(), pos);
                        newState.setTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right, 0, 0);
                        a.getStateStack().open(newState);
                    }
                    else {
                        FragmentEx f = (FragmentEx) getParentFragment();
                        isTransitioning = true;
                        ArticleTransitionHandler transitionHandler = new ArticleTransitionHandler(f, card, pos);
                        transitionHandler.addEndAction(onTransitionEnd);
                        transitionHandler.start();
                    }
                }
                catch (ClassCastException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    private android.view.View.OnClickListener createShareListener(final ShareCardController ctr, final PostSummary post) {
        return new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ctr.open(post);
            }
        };
    }

    private void checkAndPauseVelocityGraph(View card) {
        // Only views tagged as cards can hold a velocity graph, and a card without the graph view
        // is left alone.
        if (card != null && FeedViewType.CARD == card.getTag()) {
            View graph = card.findViewById(R.id.velocity_graph);
            if (graph != null) {
                graphRegister.registerAndPause((WebView) graph);
            }
        }
    }

    private MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    public static class HotPage extends FeedPage {

        @Override
        public FeedTier getTier() {
            return FeedTier.HOT;
        }
    }

    public static class RisingPage extends FeedPage {

        @Override
        public FeedTier getTier() {
            return FeedTier.RISING;
        }
    }

    public static class NewPage extends FeedPage {

        @Override
        public FeedTier getTier() {
            return FeedTier.NEW;
        }
    }

    public static class SearchPage extends FeedPage {
        @Override
        public FeedTier getTier() {
            return FeedTier.SEARCH_ARTICLE;
        }
    }

    private class FeedCallback extends FeedGroup.LoadCallbackAdapter {

        final String filter;

        public FeedCallback(String filter) {
            this.filter = filter;
        }

        @Override
        public void onLoad(FeedGroup grp, boolean isReload) {
            // Runs whenever the group reports a load; the adapter is null once onExit has run, and
            // then nothing is done.
            FeedAdapter adapter = (FeedAdapter) getListAdapter();
            // A bit hacky, but must make sure the list adapter has not been
            // cleared.
            if (adapter != null) {
                // An empty adapter, meaning no rows at all, shows the no-results warning in the
                // parent fragment's view; otherwise the NONE warning is put there instead.
                InlineFeedWarning warning = InlineFeedWarning.NONE;
                if (adapter.isEmpty()) {
                    warning = InlineFeedWarning.NO_RESULTS;
                }
                View v = getParentFragment().getView();
                warning.putWarningToView(v);
                adapter.notifyDataSetChanged();

                // Pages are counted in tens of adapter rows, ad rows included: 21 rows give page 2
                // and 30 rows give page 3. Tracking is sent from a background task only when this
                // page number differs from the last one sent.
                final int page = adapter.getCount() / 10;
                if (lastPage != page) {
                    lastPage = page;
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            TrackingHelper.trackAppState(getTier().key, getTier().isArticleTier(), page, FeedCallback.this.filter);
                            return null;
                        }
                    }.execute();
                }
            }
        }

        @Override
        public void onError(FeedGroup grp, boolean isReload, Throwable t) {
            // The no-connection warning is shown only while the adapter is still bound and has no
            // rows, so a failure to load more of a feed that already has cards leaves the list as
            // it is.
            queue.put(new Runnable() {

                @Override
                public void run() {
                    FeedAdapter adapter = (FeedAdapter) getListAdapter();
                    if (adapter != null && adapter.isEmpty()) {
                        View v = getParentFragment().getView();
                        InlineFeedWarning.NO_CONNECTION.putWarningToView(v);
                    }
                }
            });
        }
    }
}
