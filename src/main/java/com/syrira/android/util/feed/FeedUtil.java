package com.syrira.android.util.feed;

import com.syrira.android.model.FeedAdConfiguration;
import com.syrira.android.model.pojo.PostSummary;

import java.util.Collection;
import java.util.Map;

/**
 * Utility class that takes care of ad-specific calc/logic
 *
 */
@SuppressWarnings("unchecked")
public class FeedUtil {

    /**
     * Counts the ad slots among the first size slots after the prop card, and ignores whether ads
     * are enabled. Example: with start 5 and interval 6, ads sit at 5, 12, 19. Size 6 gives 1,
     * size 12 gives 1 and size 13 gives 2.
     */
    public static int numAds(FeedTier tier, int size) {
        if (size <= tier.feedAdsConfiguration.getAdsStartPosition() + 1) {
            return size / (tier.feedAdsConfiguration.getAdsStartPosition() + 1);
        } else {
            return (size - tier.feedAdsConfiguration.getAdsStartPosition() - 1) / (tier.feedAdsConfiguration.getAdsInterval() + 1) + 1;// the startPosition is itself an ad slot
        }
    }

    /**
     * Provide the feed-adjusted position of the next card slot (got ignore adslots).
     * @param current feed-adjusted position of card.
     * @return feed-adjusted position of next card.
     */
    public static int nextFeedPos(FeedTier tier, int current) {
        // Always advances at least once, then skips any ad slots. With those settings, starting
        // from 5 it returns 7, because 6 is an ad.
        do {
            ++current; //get the next
        } while (isAdPosition(tier, current)); //seek first non-ad slot
        return current;
    }

    /**
     * Give the pos of the card (which includes ad slots) and get the position of the card in the underlying list.
     * @param tier
     * @param feedPos position of card (which includes ad slots)
     * @return the position of the card without counting ad slots.
     */
    public static int getIndexWithoutAds(FeedTier tier, int feedPos) {
        // Feed position 0 is the prop card. Example: feedPos 8 gives 7 - 1 = 6. An ad position
        // maps to the index of the card after it.
        int indexWithoutProps = feedPos - 1;
        if (tier.feedAdsConfiguration.isAdsEnabled()) {
            indexWithoutProps -= numAds(tier, indexWithoutProps);
        }
        return indexWithoutProps;
    }

    public static boolean isAdPosition(FeedTier tier, int feedPos) {
        boolean isAdPosition = false;
        FeedAdConfiguration config = tier.feedAdsConfiguration;
        if (config.isAdsEnabled()) {
            int pos = feedPos - 1; // subtract off the prop card
            int firstAdPos = config.getAdsStartPosition();
            if (pos >= firstAdPos) {
                if (pos == firstAdPos) {
                    isAdPosition = true;
                } else {
                    int interval = config.getAdsInterval();
                    isAdPosition = (pos - firstAdPos) % (interval + 1) == 0;
                }
            }
        }
        return isAdPosition;
    }

    public static Map<String, Collection<PostSummary>> convertResult(Object result) {
        // Unchecked cast: element types are not verified, so a mismatch shows up as
        // ClassCastException where the values are read.
        return (Map<String, Collection<PostSummary>>) result;
    }

}
