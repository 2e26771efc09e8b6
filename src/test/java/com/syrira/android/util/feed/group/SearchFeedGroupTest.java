/*
 * Drives SearchFeedGroup.fetchSummary for index 35 and then index 40 of one query. From the
 * recorded search requests it checks that pages of 30 are loaded one after another until the index
 * is reached or an empty page ends the search.
 */
package com.syrira.android.util.feed.group;

import static org.junit.Assert.assertEquals;

import com.syrira.android.AppTestBase;
import com.syrira.android.model.pojo.PostSummary;
import com.syrira.android.util.feed.FeedTier;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import stubs.server.StubServers;

public class SearchFeedGroupTest extends AppTestBase {

    private static final FeedTier SEARCH = FeedTier.SEARCH_ARTICLE;
    private static final String URL = "https://api.syrira.com/v1/search.json?q=the&page=";

    @Test
    public void aFarIndexLoadsPageAfterPageAndAFetchPastTheLastResultEnds() throws Exception {
        SearchFeedGroup group = new SearchFeedGroup("the");
        List<PostSummary> fetched = new ArrayList<PostSummary>();
        FeedGroup.FetchCallback keep = new FeedGroup.FetchCallbackAdapter() {
            @Override
            public void onLoad(PostSummary summary) {
                fetched.add(summary);
            }
        };
        // With 30 per page, page 2 starts at index 30, so pages 1 and 2 are fetched before onLoad
        // fires with result 5 of page 2.
        group.fetchSummary(SEARCH, 35, keep);
        waitFor("result 36", () -> !fetched.isEmpty());
        // The two pages loaded so far hold 40 results between them.
        assertEquals(40, group.getList(SEARCH).size());

        // result 41 does not exist: one more page (empty) ends the search, and the fetch with it
        group.fetchSummary(SEARCH, 40, keep);
        waitFor("the end of the results", () -> group.isDone());
        assertEquals(FeedGroup.LoadingStatus.NONE, group.getStatus(SEARCH));
        // A further call after the group is done sends no request and leaves the status unchanged,
        // which is why only three searches appear below.
        group.fetchSummary(SEARCH, 40, keep);
        assertEquals(FeedGroup.LoadingStatus.NONE, group.getStatus(SEARCH));
        List<String> searches = new ArrayList<String>();
        for (String r : StubServers.requests()) {
            if (r.contains("/search.json")) {
                searches.add(r);
            }
        }
        assertEquals(List.of("GET " + URL + "1&per_page=30", "GET " + URL + "2&per_page=30", "GET " + URL + "3&per_page=30"), searches);
        // Only the index-35 call reached onLoad; the index-40 calls found no result and never
        // called it.
        assertEquals(1, fetched.size());
        JSONArray second = new JSONObject(fetch(URL + "2&per_page=30")).getJSONObject("search").getJSONObject("results").getJSONArray("posts");
        assertEquals(second.getJSONObject(5).getString("title"), fetched.get(0).getTitle());
    }
}
