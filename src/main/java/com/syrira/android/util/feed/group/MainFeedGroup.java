/*
 * Feed group for the Hot, Rising and New tiers of one filter, each with its own summary list and
 * at most one pending LoadingTask. loadMore and reload start a task for one tier. reloadAll starts
 * a single request for all three tiers and registers that same task under each tier, so callbacks
 * added for any tier share one queue. A tier counts as loading while tasks holds an entry for it;
 * onResult, onError and cancelAllLoading remove entries.
 */
package com.syrira.android.util.feed.group;

import android.util.Log;

import com.syrira.android.model.AsyncTaskListener;
import com.syrira.android.model.FeedRetrievalTask;
import com.syrira.android.model.pojo.PostSummary;
import com.syrira.android.util.feed.FeedTier;
import com.syrira.android.util.feed.SummaryList;
import com.syrira.android.util.feed.TierKeys;

import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

public class MainFeedGroup extends FeedGroup {

    /**
     * A tier key is present only while a load is pending for that tier; getStatus and loadMore
     * depend on this.
     */
    private final EnumMap<FeedTier, LoadingTask> tasks = new EnumMap<FeedTier, LoadingTask>(FeedTier.class);
    private final EnumMap<FeedTier, SummaryList> lists = new EnumMap<FeedTier, SummaryList>(FeedTier.class);

    public MainFeedGroup(String filter) {
        super(filter);
        if (FeedTier.ARTICLE_TIERS != null) {
            for (FeedTier t : FeedTier.ARTICLE_TIERS) {
                lists.put(t, new SummaryList());
            }
        }
    }

    EnumMap<FeedTier, SummaryList> getLists() {
        // Refills the three lists if the map is empty, so getList returns a list for every article
        // tier.
        if (lists.size() == 0 && FeedTier.ARTICLE_TIERS != null) {
            for (FeedTier t : FeedTier.ARTICLE_TIERS) {
                lists.put(t, new SummaryList());
            }
        }
        return lists;
    }

    @Override
    public boolean isDone() {
        // Always false, so fetchSummary and checkAndLoadMore never stop asking for more.
        return false;
    }

    @Override
    public void resetIsDone() {
        return;
    }

    @Override
    public EnumSet<FeedTier> getTiers() {
        return FeedTier.ARTICLE_TIERS;
    }

    @Override
    public SummaryList getList(FeedTier tier) {
        return getLists().get(tier);
    }

    @Override
    public void reloadAll() {
        cancelAllLoading();
        LoadingTask task = new LoadingTask();
        for (FeedTier t : FeedTier.ARTICLE_TIERS) {
            tasks.put(t, task);
        }
    }

    @Override
    public void reload(FeedTier tier) {
        if (tier.isArticleTier()) {
            // Cancels every tier, not just this one, before queuing the reload for the given tier.
            cancelAllLoading();
            tasks.put(tier, new LoadingTask(tier, true));
        }
    }

    @Override
    public void loadMore(FeedTier tier) {
        // Does nothing while a task for the tier is pending, so concurrent calls share one
        // request.
        if (tier.isArticleTier() && !tasks.containsKey(tier)) {
            tasks.put(tier, new LoadingTask(tier, false));

        }
    }

    @Override
    public void addLoadCallback(FeedTier tier, LoadCallback cb) {
        LoadingTask task = tasks.get(tier);
        // With no pending task the callback is dropped and never called.
        if (task != null) {
            task.addCallback(cb);
        }
    }

    @Override
    public LoadingStatus getStatus(FeedTier tier) {
        LoadingTask task = tasks.get(tier);
        return task == null ? LoadingStatus.NONE : (task.isReload ? LoadingStatus.RELOAD : LoadingStatus.APPEND);
    }

    @Override
    public void cancelAllLoading() {
        for (FeedTier t : FeedTier.ARTICLE_TIERS) {
            LoadingTask task = tasks.remove(t);
            if (task != null) {
                task.cancel();
            }
        }
    }

    /**
     * Preloads summaries that wer passed as params without loading of any new summaries.
     *
     * @param hotSummaries  Hot summaries, to be loaded
     * @param risingSummaries Rising summaries, to be loaded
     * @param newSummaries New summaries, to be loaded
     */
    public void preload(Collection<PostSummary> hotSummaries, Collection<PostSummary> risingSummaries, Collection<PostSummary> newSummaries) {
        // Appends to whatever each list already holds; no request is made and no task state
        // changes.
        getList(FeedTier.HOT).addAll(hotSummaries);
        getList(FeedTier.RISING).addAll(risingSummaries);
        getList(FeedTier.NEW).addAll(newSummaries);
    }

    private class LoadingTask implements AsyncTaskListener {

        final Queue<LoadCallback> callbacks = new LinkedList<LoadCallback>();
        /**
         * Started from the LoadingTask constructors, so constructing a LoadingTask begins the
         * request.
         */
        final FeedRetrievalTask task = new FeedRetrievalTask(this);
        final boolean isReload;
        final FeedTier tier;

        public LoadingTask() {
            isReload = true;
            // A null tier marks the all-tiers reload; onError then clears every task entry.
            tier = null;
            task.execute(filter, TierKeys.HOT_RISING_NEW, null, null, null);
        }

        LoadingTask(FeedTier tier, boolean isReload) {
            this.isReload = isReload;
            this.tier = tier;

            SummaryList list = getList(tier);
            // Reloads and empty lists request from the top; otherwise the request continues after
            // the last summary's sort key.
            if (isReload || list.isEmpty()) {
                task.execute(filter, tier.key, null, null, null);
            } else {
                String[] sortKeys = new String[3];
                // Only the slot at the tier's ordinal is set and the others stay null; RISING,
                // ordinal 1, fills sortKeys[1].
                sortKeys[tier.ordinal()] = list.get(list.size() - 1).getTierSortKey(); //get last sort key
                task.execute(filter, tier.key, sortKeys[0], sortKeys[1], sortKeys[2]);
            }
        }

        @Override
        public void onResult(Object result) {
            Map<String, Collection<PostSummary>> resultMap = (Map<String, Collection<PostSummary>>) result;
            for (FeedTier t : FeedTier.ARTICLE_TIERS) {
                Collection<PostSummary> newSummaries = resultMap.get(t.key);
                if (newSummaries != null) {
                    SummaryList list = getList(t);
                    // Lists are cleared only when the result arrives, so old summaries stay
                    // readable during a reload.
                    if (isReload) {
                        list.clear();
                    }
                    list.addAll(newSummaries);
                    // Only tiers present in the result lose their task entry.
                    tasks.remove(t);
                }
            }
            while (callbacks.size() > 0) {
                callbacks.poll().onLoad(MainFeedGroup.this, isReload);
            }
        }

        @Override
        public void onError(Throwable e) {
            Log.e("MainFeedGroup", "Error loading feeds", e);

            while (callbacks.size() > 0) {
                callbacks.poll().onError(MainFeedGroup.this, isReload, e);
            }

            if (tier == null) {
                tasks.clear();
            } else {
                tasks.remove(tier);
            }
        }

        void cancel() {
            task.cancel(true);
            while (callbacks.size() > 0) {
                callbacks.poll().onCancel(MainFeedGroup.this, isReload);
            }
        }

        void addCallback(LoadCallback cb) {
            callbacks.add(cb);
        }
    }
}
