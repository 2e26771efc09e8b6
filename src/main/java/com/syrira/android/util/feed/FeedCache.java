/*
 * Keeps one feed group per filter for the session, so loaded lists survive between screens. Main
 * groups live in an unbounded map, and search groups live in an LRU cache of eight. getMainFeed
 * and getSearch each create and store a group on first request for a filter. Later calls return
 * that same instance, for search only while it is still cached.
 */
package com.syrira.android.util.feed;

import android.util.LruCache;

import com.syrira.android.util.feed.group.MainFeedGroup;
import com.syrira.android.util.feed.group.SearchFeedGroup;

import java.util.HashMap;
import java.util.Map;

/**
 * Functions as a cache of feeds that are requested during current session.
 */
public class FeedCache {
    /**
     * Holds at most 8 search groups; adding a ninth evicts the least recently used one.
     */
    private static final LruCache<String, SearchFeedGroup> searchFeeds = new LruCache<String, SearchFeedGroup>(8);
    private static final Map<String, MainFeedGroup> mainFeeds = new HashMap<String, MainFeedGroup>();

    private FeedCache() {

    }

    public static void putMainFeed(MainFeedGroup feedGroup) {
        mainFeeds.put(feedGroup.filter, feedGroup);
    }

    public static MainFeedGroup getMainFeed(String filter) {
        // "All Stories", in any case, maps to the null key, so it and a null filter share one
        // group.
        if ("All Stories".equalsIgnoreCase(filter)) {
            filter = null;
        }
        MainFeedGroup grp;
        if (mainFeeds.containsKey(filter)) {
            grp = mainFeeds.get(filter);
        } else {
            grp = new MainFeedGroup(filter);
            mainFeeds.put(filter, grp);
        }
        return grp;
    }

    public static void dropSearch(String filter) {
        searchFeeds.remove(filter);
    }

    public static SearchFeedGroup getSearch(String filter) {
        SearchFeedGroup grp = searchFeeds.get(filter);
        if (grp == null) {
            grp = new SearchFeedGroup(filter);
            searchFeeds.put(filter, grp);
        }
        return grp;
    }

}
