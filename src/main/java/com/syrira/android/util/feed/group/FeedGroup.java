package com.syrira.android.util.feed.group;

import android.util.Log;

import com.syrira.android.model.pojo.PostSummary;
import com.syrira.android.util.feed.FeedTier;
import com.syrira.android.util.feed.FeedUtil;
import com.syrira.android.util.feed.SummaryList;

import java.util.EnumSet;

/**
 * A Feed Group controls a particular collection of feeds for one filter. For example,
 * the main feed group is a collection of Hot, Rising, and New feeds. There is also
 * SearchFeedGroup, which we consider to be a mini-group with only one tier.
 *
 */
public abstract class FeedGroup {

    /** Describes the type of the current loading process. */
    public static enum LoadingStatus {
        /** Nothing is loading(or is queued for loading). */
        NONE,
        /** Getting to the end of already loading list. */
        APPEND,
        /** Clearing the list and fill it with new data. */
        RELOAD
    }

    /**
     * onLoad may run synchronously inside fetchSummary when the summary is already in the list.
     */
    public static interface FetchCallback {
        void onLoad(PostSummary summary); //called when has fetched a summary successfully

        void onError(Throwable e); //called when there was an error during fetching a summary

        void onCancel(); //called when the fetching process has been cancelled
    }

    /**
     * isReload tells whether the finished load replaced the list or appended to it.
     */
    public static interface LoadCallback {
        void onLoad(FeedGroup grp, boolean isReload); //callback to be executed when a load task has finished successfully.

        void onError(FeedGroup grp, boolean isReload, Throwable e);

        void onCancel(FeedGroup grp, boolean isReload);
    }

    /** Adapter, which implements the {@link FetchCallback} but provides no functionality. */
    public static class FetchCallbackAdapter implements FetchCallback {
        @Override
        public void onLoad(PostSummary summary) {

        }

        @Override
        public void onError(Throwable e) {

        }

        @Override
        public void onCancel() {

        }
    }

    /** Adapter, which implements the {@link LoadCallback} but provides no functionality. */
    public static class LoadCallbackAdapter implements LoadCallback {
        @Override
        public void onLoad(FeedGroup grp, boolean isReload) {

        }

        @Override
        public void onError(FeedGroup grp, boolean isReload, Throwable e) {

        }

        @Override
        public void onCancel(FeedGroup grp, boolean isReload) {

        }
    }

    /**
     * Number of cards left in the tier before the new batch of summaries is requested to load.
     */
    private static final int APPEND_TRESHOLD = 5;

    /** The filter of the group that
     * represents a certain profile (topic, author or something else)
     */
    public final String filter;

    /**
     * filter can be null; the main group for "All Stories" uses null.
     */
    protected FeedGroup(String filter) {
        this.filter = filter;
    }

    /**
     * Fetches the {@link PostSummary} for the specified tier at the specified index.
     * If the list is not big enough to contain the index then it will load the next page.
     *
     * @param tier the tier-context to fetch from
     * @param index index of which summary to return
     * @param cb the fetch callback
     */
    public void fetchSummary(final FeedTier tier, final int index, final FetchCallback cb) {
        // The tier must be one of getTiers(); any other tier gets a null list.
        SummaryList list = getList(tier);
        if (index < list.size()) {
            cb.onLoad(list.get(index));
        } else {
            // A load starts only when none is running, so concurrent fetches share one request,
            // and not once the group is done, so a fetch past the last result ends.
            if (getStatus(tier) == LoadingStatus.NONE && !isDone()) {
                loadMore(tier);
            }
            // Registered after loadMore so that a task exists to take the callback; groups drop
            // callbacks while nothing is loading. Each finished page retries the fetch, so a far
            // index loads page after page until it is reached or a load fails or is cancelled.
            addLoadCallback(tier, new LoadCallback() {
                @Override
                public void onLoad(FeedGroup grp, boolean isReload) {
                    fetchSummary(tier,index, cb);
                }

                @Override
                public void onError(FeedGroup grp, boolean isReload, Throwable e) {
                    cb.onError(e);
                }

                @Override
                public void onCancel(FeedGroup grp, boolean isReload) {
                    cb.onCancel();
                }
            });
        }
    }

    /**
     * Fetches the {@link PostSummary} for the specified tier at the specified feed position.
     *
     * @param tier the tier-context to fetch
     * @param feedPos the position of the card in the UI (includes ad slots)
     * @return the {@link PostSummary} at the specified position.
     */
    public PostSummary getSummaryFromFeedPos(FeedTier tier, int feedPos) {
        // feedPos counts the prop card at 0 and the ad slots. An ad slot resolves to the card
        // after it.
        int indexWithoutAds = FeedUtil.getIndexWithoutAds(tier, feedPos);
        return getSummary(tier, indexWithoutAds);
    }

    /**
     * Fetches the {@link PostSummary} for the specified tier at the specified index.
     * (Tier Summary List should have large enough index and therefore already fetched)
     *
     * @param tier context of which summary type to fetch
     * @param index position of the summary to return
     * @return the {@link PostSummary} at the specified index, or null if the tier is not supported.
     */
    public PostSummary getSummary(FeedTier tier, int index) {
        SummaryList list = getList(tier);
        // Also null when index is past the end, because SummaryList.get returns null there.
        return list == null ? null : list.get(index);
    }

    /**
     * Indicates whether the FeedGroup has hit the end of the feed.
     * @return true if no more articles are available, false otherwise.
     */
    public abstract boolean isDone();

    /**
     * Resets the isDone flag to false.
     */
    public abstract void resetIsDone();

    public abstract void loadMore(FeedTier tier);

    public abstract void reloadAll();

    /** Reloads the whole tier-context from top. */
    public abstract void reload(FeedTier tier);

    /**
     * Implementations attach the callback only to a load already in flight.
     */
    public abstract void addLoadCallback(FeedTier tier, LoadCallback cb);

    /** Gets current status of loading for specified tier. */
    public abstract LoadingStatus getStatus(FeedTier tier);

    /**
     * Returns null for tiers outside getTiers().
     */
    public abstract SummaryList getList(FeedTier tier);

    /** Abandon all loading tasks. */
    public abstract void cancelAllLoading();

    /**
     * Is Used to determine if this group represents the search term(not null)
     * or a filtered feed (the filter name passed into constructor is the name of the filtered resource)
     */
    public boolean isSearch() {
        // Search groups have no list for HOT, the first article tier, while main groups always do.
        return getList(FeedTier.ARTICLE_TIERS.iterator().next()) == null;
    }

    public abstract EnumSet<FeedTier> getTiers();

    /**
     * Checks if the tier's list needs a reload and if so, then loads more.
     */
    public void checkAndLoadMore(FeedTier tier, int position, LoadCallback cb) {
        // Main groups never report done, so only search groups stop paging here.
        if (!isDone()) {
            // position is a list index, not a feed position. Example: with size 20 and position
            // 16, 4 cards are left, which is under 5, so the next page is requested.
            boolean needsToLoad = getList(tier).size() - position < APPEND_TRESHOLD;
            if (needsToLoad) {
                if (getStatus(tier) == LoadingStatus.NONE) {
                    Log.i("FeedGroup", "Loading more '" + tier + "' summaries");
                    loadMore(tier);
                }
                // Attached even when a load was already running, so cb fires with whichever load
                // finishes next, possibly a reload.
                if (cb != null) {
                    addLoadCallback(tier, cb);
                }
            }
        }
    }

}
