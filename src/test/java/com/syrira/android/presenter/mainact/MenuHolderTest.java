/*
 * Tests the section menu. Its toggle button pushes MenuState.MASH and shows the search entry
 * followed by the menu_syrira_items array. A touch on the overlay or the button closes it back to
 * a FeedState. Picking a channel loads that channel's feed and name, and searching from the menu
 * field opens a SearchState. Expected card titles come from fetching the same feed URL and reading
 * its "hot" array, so they follow whatever StubServers serves.
 */
package com.syrira.android.presenter.mainact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.syrira.android.AppTestBase;
import com.syrira.android.phoenix.R;
import com.syrira.android.presenter.activity.MainActivity;
import com.syrira.android.states.FeedState;
import com.syrira.android.states.MenuState;
import com.syrira.android.states.SearchState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import stubs.server.StubServers;

public class MenuHolderTest extends AppTestBase {

    @Test
    public void theSectionMenuOpensClosesAndOpensAChannelsFeed() throws Exception {
        MainActivity a = launch();
        View menu = a.findViewById(R.id.syrira_menu);
        ToggleButton button = a.findViewById(R.id.syrira_menu_button);
        List<String> items = new ArrayList<String>(Arrays.asList(a.getResources().getStringArray(R.array.menu_syrira_items)));
        // The search entry comes first, ahead of the array's items.
        items.add(0, a.getString(R.string.button_search));

        button.performClick();
        assertEquals(MenuState.MASH, a.getStateStack().currState());
        assertTrue(button.isChecked());
        assertEquals(items, waitFor("the menu", () -> visibleTexts(menu)));
        // a touch on the overlay closes it, and so does the button
        long t = SystemClock.uptimeMillis();
        // A single ACTION_DOWN at (5, 500) on the overlay is enough to close the menu.
        a.findViewById(R.id.syrira_menu_overlay).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 500, 0));
        waitFor("the menu to close", () -> menu.getVisibility() == View.GONE);
        assertFalse(button.isChecked());
        assertTrue(a.getStateStack().currState() instanceof FeedState);
        button.performClick();
        waitFor("the menu", () -> menu.getVisibility() == View.VISIBLE);
        button.performClick();
        waitFor("the menu to close", () -> menu.getVisibility() == View.GONE);

        // World: its feed, its name in the bar
        pick(a, "World");
        List<String> world = titles("&channel=World");
        // The shown cards must be a prefix of the fetched hot titles. For example, three cards on
        // screen are compared with the first three hot titles.
        waitFor("World's cards", () -> !shownTitles(a).isEmpty() && world.subList(0, shownTitles(a).size()).equals(shownTitles(a)));
        assertEquals(View.GONE, menu.getVisibility());
        assertEquals("World", ((TextView) a.findViewById(R.id.navbar).findViewById(R.id.channel_text)).getText().toString());
        // The recorded request confirms the channel was sent as a query parameter, not only shown
        // in the bar.
        assertTrue(StubServers.requests().contains("GET https://api.syrira.com/v1/posts/tiers/?native=1&channel=World"));

        // All Stories: the unfiltered feed
        pick(a, "All Stories");
        List<String> all = titles("");
        waitFor("all stories' cards", () -> !shownTitles(a).isEmpty() && all.subList(0, shownTitles(a).size()).equals(shownTitles(a)));
        // All Stories leaves the bar's channel name empty.
        assertEquals("", ((TextView) a.findViewById(R.id.navbar).findViewById(R.id.channel_text)).getText().toString());
    }

    @Test
    public void searchFromTheMenusFieldWarnsWhenNothingMatches() throws Exception {
        MainActivity a = launch();
        a.findViewById(R.id.syrira_menu_button).performClick();
        ListView list = a.findViewById(R.id.syrira_menu_list);
        waitFor("the menu", () -> list.getChildCount() > 0);
        ((EditText) list.findViewById(R.id.syrira_menu_search_field)).setText("zzzz");
        // The query is typed into the field in the menu list, then the search icon next to it is
        // tapped.
        list.findViewById(R.id.imageViewSearch).performClick();

        View screen = a.findViewById(R.id.fragment_container);
        List<String> warning = List.of(a.getString(R.string.no_search_result_title), a.getString(R.string.no_search_result_message));
        waitFor("the no-results warning", () -> visibleTexts(screen).equals(warning));
        // The query becomes the new SearchState's feed group filter and is also copied into the
        // search bar.
        assertEquals("zzzz", ((SearchState) a.getStateStack().currState()).getFeedGroup().filter);
        assertEquals("zzzz", ((TextView) a.findViewById(R.id.searchbar_search_field)).getText().toString());
        waitFor("the menu to close", () -> a.findViewById(R.id.syrira_menu).getVisibility() == View.GONE);
        assertTrue(StubServers.requests().contains("GET https://api.syrira.com/v1/search.json?q=zzzz&page=1&per_page=30"));
    }

    /** Opens the section menu and taps the item. */
    private static void pick(MainActivity a, String item) {
        a.findViewById(R.id.syrira_menu_button).performClick();
        ListView list = a.findViewById(R.id.syrira_menu_list);
        // Returning null while the item isn't laid out makes waitFor keep looking. The returned
        // value is the adapter position: the child index plus the first visible position.
        int pos = waitFor("the menu", () -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                View v = list.getChildAt(i);
                if (v instanceof TextView && ((TextView) v).getText().toString().equals(item)) {
                    return list.getFirstVisiblePosition() + i;
                }
            }
            return null;
        });
        // The adapter position is turned back into a child index to pass the row's view.
        list.performItemClick(list.getChildAt(pos - list.getFirstVisiblePosition()), pos, list.getItemIdAtPosition(pos));
    }

    private static List<String> shownTitles(MainActivity a) {
        // Only texts with the id title_text count, so other card text doesn't affect the
        // comparison.
        return visibleTexts(a.findViewById(R.id.feed_pager), R.id.title_text);
    }

    /** The Hot titles the stand-in serves for the query. */
    private static List<String> titles(String query) throws Exception {
        // The query is appended after native=1. For example, "&channel=World" gives the same URL
        // the World test expects among the requests.
        JSONArray hot = new JSONObject(fetch("https://api.syrira.com/v1/posts/tiers/?native=1" + query)).getJSONArray("hot");
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < hot.length(); i++) {
            titles.add(hot.getJSONObject(i).getString("title"));
        }
        return titles;
    }
}
