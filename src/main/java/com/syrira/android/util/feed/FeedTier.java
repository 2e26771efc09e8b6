package com.syrira.android.util.feed;

import com.syrira.android.model.FeedAdConfiguration;
import com.syrira.android.phoenix.R;

import java.util.EnumSet;

/**
 * Tier is responsible for various UI-related tasks and configurations of the feed card.
 */
public enum FeedTier {

    // key is the one passed to the feed request for this tier
    HOT(TierKeys.HOT, R.layout.card_hot_container, R.layout.card_hot_front, R.string.label_hot_tab, new FeedAdConfiguration(true, 5, 6)),
    RISING(TierKeys.RISING, R.layout.card_rising_container, R.layout.card_rising_front, R.string.label_rising_tab, new FeedAdConfiguration(true, 5, 6)),
    NEW(TierKeys.NEW, R.layout.card_new_container, R.layout.card_new_front, R.string.label_new_tab, new FeedAdConfiguration(true, 5, 6)),
    /**
     * Search results reuse the New tier's card layouts.
     */
    SEARCH_ARTICLE(TierKeys.SEARCH_ARTICLE, R.layout.card_new_container, R.layout.card_new_front, R.string.label_search_tab, new FeedAdConfiguration(true, 5, 6));

    /**
     * EnumSet iterates in declaration order, so HOT is the first article tier. MainFeedGroup
     * indexes a three-slot sort-key array by ordinal, so HOT, RISING and NEW must keep ordinals 0
     * to 2.
     */
    public static final EnumSet<FeedTier> ARTICLE_TIERS = EnumSet.of(HOT, RISING, NEW);
    public static final EnumSet<FeedTier> SEARCH_TIERS = EnumSet.of(SEARCH_ARTICLE);

    public final String key;
    public final int layoutContainer; //id of feed card container layout file
    public final int layoutFront; //id of feed card front-face layout file
    public final int tabLabelId; //id of resource of tab label
    /**
     * This field is not final, so reassigning it changes ad placement for every user of this tier.
     */
    public FeedAdConfiguration feedAdsConfiguration;

    FeedTier(String key, int containerId, int frontId, int tabLabelId, FeedAdConfiguration feedAdsConfiguration) {
        this.key = key;
        this.layoutContainer = containerId;
        this.layoutFront = frontId;
        this.tabLabelId = tabLabelId;
        this.feedAdsConfiguration = feedAdsConfiguration;
    }

    public boolean isArticleTier() {
        return ARTICLE_TIERS.contains(this);
    }

    public boolean isSearchTier() {
        return SEARCH_TIERS.contains(this);
    }


}
