/*
 * Checks the launch path from the splash page to the main screen's Hot cards, with the ad
 * configuration available and without it. Both tests compare the visible card titles with the
 * start of the Hot list fetched from the API. They check the sponsor views on splash, the
 * controller that launch leaves behind, and the tracker hits StubServers records.
 */
package com.syrira.android.presenter.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.syrira.android.AppTestBase;
import com.syrira.android.phoenix.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import stubs.server.StubServers;

public class SplashPageActivityTest extends AppTestBase {

    @Test
    public void splashShowsTheSponsorThenTheMainScreenOpensOnTheHotCards() throws Exception {
        MainActivity activity = launch();

        // Returns null while no titles are showing, so the wait continues until cards appear.
        List<String> shown = waitFor("cards on the main screen", () -> {
            List<String> titles = visibleTexts(activity.findViewById(R.id.feed_pager), R.id.title_text);
            return titles.isEmpty() ? null : titles;
        });
        // the cards are the feeds the splash page preloaded: one feed request in all
        assertEquals(1, StubServers.requests().stream().filter(r -> r.contains(StubServers.TIERS)).count());
        // The visible titles are the first titles of the Hot list, in the same order.
        assertEquals(hotTitles().subList(0, shown.size()), shown);
        // the sponsorship from the ad configuration: its logo on the splash, its tracker pixel
        assertEquals(View.VISIBLE, splash.get().findViewById(R.id.sponsor_logo).getVisibility());
        assertEquals(View.VISIBLE, splash.get().findViewById(R.id.presented_by).getVisibility());
        waitFor("the tracker pixel", () -> StubServers.trackerHits().contains("syriraapphome"));
    }

    @Test
    public void mainScreenOpensWhenTheAdConfigurationCannotBeHad() throws Exception {
        // With the ad configuration unreachable, the main screen still opens, with no sponsor logo
        // and no tracker hit.
        StubServers.makeUnavailable(StubServers.AD_CONFIG);
        MainActivity activity = launch();

        List<String> shown = waitFor("cards on the main screen", () -> {
            List<String> titles = visibleTexts(activity.findViewById(R.id.feed_pager), R.id.title_text);
            return titles.isEmpty() ? null : titles;
        });
        // The feed does not depend on the ad configuration: the same Hot titles show.
        assertEquals(hotTitles().subList(0, shown.size()), shown);
        assertTrue(splash.get().findViewById(R.id.sponsor_logo).getVisibility() != View.VISIBLE);
        assertEquals(Collections.emptyList(), StubServers.trackerHits());
    }

    /** The Hot tier's first page as the stand-in serves it. */
    private static List<String> hotTitles() throws Exception {
        JSONArray hot = new JSONObject(fetch("https://api.syrira.com/v1/posts/tiers/?native=1")).getJSONArray("hot");
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < hot.length(); i++) {
            titles.add(hot.getJSONObject(i).getString("title"));
        }
        return titles;
    }
}
