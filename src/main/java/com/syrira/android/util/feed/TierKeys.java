package com.syrira.android.util.feed;

/**
 * Defines tier keys that are used in feed requests.
 */
public class TierKeys {
    private TierKeys() { }

    /**
     * Requests all three article tiers in one call. Results are matched back by each FeedTier.key,
     * so these strings must match those keys.
     */
    public static final String HOT_RISING_NEW = "hot,rising,new";
    public static final String HOT = "hot", RISING = "rising", NEW = "new", SEARCH_ARTICLE = "search_article";
}
