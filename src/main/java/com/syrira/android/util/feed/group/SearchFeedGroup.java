/*
 * Feed group for a single search tier: results for one search term are paged into one SummaryList
 * through SearchRetrievalTask. reloadAll or loadMore starts a task and sets loadingStatus to
 * RELOAD or APPEND. The shared taskListener appends the result, marks the group done on an empty
 * page, resets the status through onTaskEnd and then runs the waiting callbacks. cancelAllLoading
 * sends onCancel to waiting callbacks before resetting.
 */
package com.syrira.android.util.feed.group;

import android.util.Log;

import com.syrira.android.model.AsyncTaskListener;
import com.syrira.android.model.SearchRetrievalTask;
import com.syrira.android.model.pojo.PostSummary;
import com.syrira.android.util.feed.FeedTier;
import com.syrira.android.util.feed.SummaryList;

import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

public class SearchFeedGroup extends FeedGroup {

    /**
     * Callbacks waiting for the running task; drained on result, error or cancel.
     */
    private final Queue<LoadCallback> callbacks = new LinkedList<LoadCallback>();
    private final AsyncTaskListener taskListener = new AsyncTaskListener() {
        @Override
        public void onResult(Object result) {
            Map<String, Collection<PostSummary>> resultMap = (Map<String, Collection<PostSummary>>) result;
            Collection<PostSummary> newSummaries = resultMap.get(FeedTier.SEARCH_ARTICLE.key);
            SummaryList list = getList();
            if (loadingStatus == LoadingStatus.RELOAD) {
                list.clear();
            }
            list.addAll(newSummaries);
            // An empty page marks the end of results; fetchSummary and checkAndLoadMore then stop
            // requesting until resetIsDone.
            if (newSummaries.size() <= 0) {
                isDone = true;
            }
            // Read before onTaskEnd resets the status, which would otherwise make every result
            // look like an append.
            boolean reload = isReload();
            // The task ends before its callbacks run, so a callback may start the next load, as
            // fetchSummary does; only the callbacks waiting for this task are run here.
            onTaskEnd();
            // Counting first means callbacks added during this loop, such as for a load a callback
            // just started, wait for that load.
            for (int n = callbacks.size(); n > 0; n--) {
                callbacks.poll().onLoad(SearchFeedGroup.this, reload);
            }
        }

        @Override
        public void onError(Throwable e) {
            Log.e("SearchFeedGroup", "Error loading feeds", e);
            // Unlike in onResult, the status is still set while error callbacks run and is reset
            // only afterwards.
            while (callbacks.size() > 0) {
                callbacks.poll().onError(SearchFeedGroup.this, isReload(), e);
            }
            onTaskEnd();
        }
    };
    private final SummaryList list = new SummaryList();
    private SearchRetrievalTask task;
    private LoadingStatus loadingStatus = LoadingStatus.NONE;
    /**
     * Set by an empty result page and cleared only through resetIsDone; reloadAll does not clear
     * it.
     */
    private boolean isDone;

    public SearchFeedGroup(String filter) {
        super(filter);
    }

    @Override
    public boolean isDone() {
        return isDone;
    }

    /**
     * Resets the SearchFeedGroup's isDone flag to false.
     */
    @Override
    public void resetIsDone() {
        isDone = false;
    }

    @Override
    public SummaryList getList(FeedTier tier) {
        // Any other tier gets null, which FeedGroup.isSearch uses to tell search groups apart.
        return tier.isSearchTier() ? list : null;
    }

    @Override
    public EnumSet<FeedTier> getTiers() {
        return FeedTier.SEARCH_TIERS;
    }


    /**
     * Loads new search result from the top - all the current results are discarded once the
     * reloading is completed.
     */
    @Override
    public void reloadAll() {
        // Pending callbacks get onCancel first, then a fresh request starts from the top with no
        // sort key.
        cancelAllLoading();
        this.task = new SearchRetrievalTask(taskListener);
        this.task.execute(filter, FeedTier.SEARCH_ARTICLE.key, null);
        loadingStatus = LoadingStatus.RELOAD;
    }

    @Override
    public void reload(FeedTier tier) {
        if (tier.isSearchTier()) {
            reloadAll();
        }
    }

    @Override
    public void loadMore(FeedTier tier) {
        // Does not check the status or the tier itself; fetchSummary and checkAndLoadMore call it
        // only when the status is NONE.
        this.task = new SearchRetrievalTask(taskListener);
        String sortKey = null;
        SummaryList list = getList();
        int size = list.size();
        // With an empty list the sort key stays null and the request starts from the top.
        if (size > 0) {
            sortKey = list.get(size - 1).getTierSortKey();
        }

        this.task.execute(filter, FeedTier.SEARCH_ARTICLE.key, sortKey);
        loadingStatus = LoadingStatus.APPEND;
    }

    @Override
    public void addLoadCallback(FeedTier tier, LoadCallback cb) {
        // While idle the callback is dropped and never called.
        if (loadingStatus != LoadingStatus.NONE && tier.isSearchTier()) {
            callbacks.add(cb);
        }
    }

    @Override
    public LoadingStatus getStatus(FeedTier tier) {
        return tier.isSearchTier() ? loadingStatus : LoadingStatus.NONE;
    }

    @Override
    public void cancelAllLoading() {
        if (task != null) {
            task.cancel(true);
        }
        while (callbacks.size() > 0) {
            callbacks.poll().onCancel(this, loadingStatus == LoadingStatus.RELOAD);
        }
        onTaskEnd();
    }

    private void onTaskEnd() {
        task = null;
        loadingStatus = LoadingStatus.NONE;
    }

    /**
     * Shortcut to get the list of tier-agnostic search summaries.
     */
    private SummaryList getList() {
        return getList(FeedTier.SEARCH_ARTICLE);
    }

    /**
     * Shortcut to tell if it is a reload.
     */
    private boolean isReload() {
        return loadingStatus == LoadingStatus.RELOAD;
    }

}
