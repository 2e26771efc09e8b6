/*
 * Checks that MainFeedGroup pages each article tier on its own. For every tier it loads one page
 * and reads that page's last sort_key from the same tiers endpoint. It then loads again and
 * expects exactly one request, carrying only that tier's after-parameter. Finally it compares the
 * group's list for the tier with the two pages' titles in order and checks that no title repeats.
 */
package com.syrira.android.util.feed.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syrira.android.AppTestBase;
import com.syrira.android.model.pojo.PostSummary;
import com.syrira.android.util.feed.FeedTier;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import stubs.server.StubServers;

public class MainFeedGroupTest extends AppTestBase {

    private static final String TIERS = "https://api.syrira.com/v1/posts/tiers/?native=1";

    @Test
    public void eachTierPagesOnFromItsLastCardsSortKeyInItsOwnSlot() throws Exception {
        for (FeedTier tier : FeedTier.ARTICLE_TIERS) {
            // A fresh group is made for each tier, so pages loaded for one tier cannot change
            // another tier's request.
            MainFeedGroup group = new MainFeedGroup(null);
            group.loadMore(tier);
            waitFor("the first " + tier + " page", () -> group.getStatus(tier) == FeedGroup.LoadingStatus.NONE);
            JSONArray first = new JSONObject(fetch(TIERS)).getJSONArray(tier.key);
            String key = first.getJSONObject(first.length() - 1).getString("sort_key");
            // The reset comes after the test's own fetch, so the request log checked below should
            // hold only the second loadMore's call.
            StubServers.reset();

            group.loadMore(tier);
            waitFor("the next " + tier + " page", () -> group.getStatus(tier) == FeedGroup.LoadingStatus.NONE);
            // only this tier's *_after parameter, with the last card's key
            assertEquals(List.of("GET " + TIERS + "&" + tier.key + "_after=" + key), StubServers.requests());
            JSONArray next = new JSONObject(fetch(TIERS + "&" + tier.key + "_after=" + key)).getJSONArray(tier.key);
            List<String> expected = titles(first);
            expected.addAll(titles(next));
            List<String> shown = new ArrayList<String>();
            for (PostSummary s : group.getList(tier)) {
                shown.add(s.getTitle());
            }
            assertTrue(tier + " has a second page", next.length() > 0);
            assertEquals(expected, shown);
            // If the count is the same before and after distinct, the second page repeated no
            // title from the first.
            assertEquals(tier + " repeats no card", expected.stream().distinct().count(), expected.size());
        }
    }

    private static List<String> titles(JSONArray page) throws Exception {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < page.length(); i++) {
            titles.add(page.getJSONObject(i).getString("title"));
        }
        return titles;
    }
}
