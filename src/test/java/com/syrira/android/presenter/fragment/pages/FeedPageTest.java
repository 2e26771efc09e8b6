/*
 * Tests the main feed's tab pager: switching between Hot, Rising and New by tap and by swipe, ad
 * rows placed as the ad configuration says, endless scrolling and pull-to-refresh, the
 * no-connection warning, and search with paging. Expected content is always fetched from the same
 * API the app uses and compared with what is on screen. cardView walks the visible view tree for
 * feed_front views once the pager is at rest. page finds a tier's FeedPage among the pager
 * screen's child fragments, and pull triggers a refresh through the SwipeRefreshLayout's listener.
 * The scrolling tests put the instrumentation in touch mode before launch.
 */
package com.syrira.android.presenter.fragment.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.syrira.android.AppTestBase;
import com.syrira.android.phoenix.R;
import com.syrira.android.presenter.activity.MainActivity;
import com.syrira.android.states.FeedGroupState;
import com.syrira.android.states.FeedState;
import com.syrira.android.states.SearchState;
import com.syrira.android.util.feed.FeedCache;
import com.syrira.android.util.feed.FeedTier;
import com.syrira.android.util.feed.group.FeedGroup;
import com.syrira.android.util.helpers.DateUtil;
import com.syrira.android.view.VelocityGraph;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import stubs.server.StubServers;

public class FeedPageTest extends AppTestBase {

    /**
     * The first page of all tiers; a later Hot page is requested by appending &hot_after= and the
     * last post's sort_key.
     */
    private static final String TIERS = "https://api.syrira.com/v1/posts/tiers/?native=1";
    /**
     * The search URL for the term "the", with the page number appended.
     */
    private static final String SEARCH = "https://api.syrira.com/v1/search.json?q=the&per_page=30&page=";

    @Test
    public void tabsSwitchByTapAndSwipeAndEachShowsItsTiersCards() throws Exception {
        MainActivity a = launch();
        JSONObject first = new JSONObject(fetch(TIERS));
        TabHost tabs = a.findViewById(android.R.id.tabhost);
        ViewPager pager = a.findViewById(R.id.feed_pager);

        // Hot: picture, channel, title and share count
        JSONObject hot = first.getJSONArray("hot").getJSONObject(0);
        // Hot card texts in order: channel, title, share count, and the Shares and Share labels.
        assertEquals(List.of(hot.getString("channel_name"), hot.getString("title"), shares(hot), "Shares", "Share"),
                waitFor("the first Hot card", () -> card(a, 0)));
        // The first Hot post's i540x304 picture must have been requested and drawn into
        // article_pic.
        String picture = hot.getJSONObject("images").getString("i540x304");
        waitFor("its picture", () -> cardView(a, 0) != null && ((ImageView) cardView(a, 0).findViewById(R.id.article_pic)).getDrawable() != null);
        assertTrue(StubServers.requests().contains("GET " + picture));

        // a tap on the New tab: the pager and the state follow; New cards tell the post's age
        tap(tabs.getTabWidget().getChildAt(2));
        JSONObject fresh = first.getJSONArray("new").getJSONObject(0);
        List<String> newCard = waitFor("the first New card", () -> pager.getCurrentItem() == 2 ? card(a, 0) : null);
        assertEquals(List.of(fresh.getString("channel_name"), fresh.getString("title"), shares(fresh)), newCard.subList(0, 3));
        // The New card's fourth text joins the Shares label and the post's age in hours.
        assertTrue(newCard.get(3), newCard.get(3).matches("Shares / \\d+ hr ago"));
        // an older post's card tells its age in weeks
        assertEquals("2 wk ago", DateUtil.timeAgo(new Date(System.currentTimeMillis() - 15 * 86400000L), DateUtil.FORMAT_SHORT));
        assertEquals(2, tabs.getCurrentTab());
        assertEquals(FeedTier.NEW, ((FeedState) a.getStateStack().currState()).getCurrentTier());

        // a swipe to Rising: the tab bar and the state follow; its graph draws the post's velocity
        pager.setCurrentItem(1);
        JSONObject rising = first.getJSONArray("rising").getJSONObject(0);
        assertEquals(rising.getString("title"), waitFor("the first Rising card", () -> card(a, 0)).get(1));
        assertEquals(1, tabs.getCurrentTab());
        assertEquals(FeedTier.RISING, ((FeedState) a.getStateStack().currState()).getCurrentTier());
        VelocityGraph graph = cardView(a, 0).findViewById(R.id.velocity_graph);
        // The page-finished callback is called by hand, since Robolectric's WebView loads nothing;
        // the graph then loads a script URL that draws the velocity.
        shadowOf(graph).getWebViewClient().onPageFinished(graph, shadowOf(graph).getLastLoadedUrl());
        // JSONArray prints with no spaces, while the graph's call has a space after each comma;
        // for example, [1,2] becomes [1, 2].
        String velocity = rising.getJSONArray("velocity").toString().replace(",", ", ");
        waitFor("the graph's drawing", () -> shadowOf(graph).getLastLoadedUrl().endsWith("canvas.renderVelocity(" + velocity + ");"));
    }

    @Test
    public void adRowsStandWhereTheAdConfigurationPutsThem() throws Exception {
        MainActivity a = launch();
        JSONObject first = new JSONObject(fetch(TIERS));
        // adconfig.json: Hot from 3 every 6, Rising from 5 every 6, New without ads
        int[][] ads = {{3, 10}, {5}, {}};
        for (FeedTier tier : FeedTier.ARTICLE_TIERS) {
            List<String> expected = titles(first.getJSONArray(tier.key));
            // Indexed by tier ordinal, so FeedTier's order must match Hot, Rising, New in ads.
            for (int at : ads[tier.ordinal()]) {
                expected.add(at, "Ad");
            }
            ListView list = waitFor(tier + " cards", () -> {
                FeedPage page = page(a, tier);
                return page != null && page.getListAdapter() != null && !page.getListAdapter().isEmpty() ? page.getListView() : null;
            });
            assertEquals(tier.key, expected, rows(list));
        }
    }

    @Test
    public void scrollingLoadsTheTiersNextCardsAndAPullReloadsItFromTheTop() throws Exception {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true); // a finger scrolls
        MainActivity a = launch();
        List<String> expected = new ArrayList<String>();
        String after = "";
        // Fetches Hot pages until one comes back empty, advancing by the last item's sort_key, to
        // list every Hot title the app can page through.
        for (JSONArray page; (page = new JSONObject(fetch(TIERS + after)).getJSONArray("hot")).length() > 0;) {
            expected.addAll(titles(page));
            after = "&hot_after=" + page.getJSONObject(page.length() - 1).getString("sort_key");
        }
        FeedGroup before = ((FeedGroupState) a.getStateStack().currState()).getFeedGroup();
        ListView list = waitFor("the Hot list", () -> page(a, FeedTier.HOT)).getListView();
        // Scrolling must reach every card in feed order, each title once.
        assertEquals(expected, scrollToTheEnd(list, expected.size()));
        List<String> rows = rows(list);
        // With the ads removed, every card must appear as exactly one row.
        rows.removeIf("Ad"::equals);
        assertEquals("each card has one row", expected, rows);

        // Resetting StubServers before the pull means the tiers request checked below comes from
        // the pull.
        StubServers.reset();
        pull(page(a, FeedTier.HOT));
        waitFor("a new group on the first Hot page", () -> card(a, 0) != null && card(a, 0).contains(expected.get(0)));
        FeedGroup after2 = ((FeedGroupState) a.getStateStack().currState()).getFeedGroup();
        // The pull builds a new FeedGroup that also becomes the cached main feed and holds only
        // the first page's 10 Hot posts.
        assertNotSame(before, after2);
        assertSame(after2, FeedCache.getMainFeed(null));
        assertEquals(10, after2.getList(FeedTier.HOT).size());
        assertTrue(StubServers.requests().contains("GET " + TIERS));
    }

    @Test
    public void theNoConnectionWarningStandsWhileTheFeedCannotLoad() throws Exception {
        // With the tiers endpoint failing, the feed cannot load, and the warning's title and
        // message are the only texts on screen.
        StubServers.makeUnavailable(StubServers.TIERS);
        MainActivity a = launch();
        View screen = a.findViewById(R.id.fragment_container);
        String[] warning = {a.getString(R.string.connectivity_off_title), a.getString(R.string.connectivity_off_message)};
        waitFor("the warning", () -> visibleTexts(screen).equals(List.of(warning)));

        // With the endpoint back, a pull loads the cards and removes the warning.
        StubServers.reset();
        pull(page(a, FeedTier.HOT));
        waitFor("cards and no warning", () -> card(a, 0) != null && visibleTexts(screen, R.id.text_warning_title).isEmpty());
    }

    @Test
    public void searchFromTheBarListsResultsPagesOnScrollingAndReloadsOnAPull() throws Exception {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true); // a finger scrolls
        MainActivity a = launch();
        EditText field = a.findViewById(R.id.searchbar_search_field);
        field.setText("the");
        // The editor's search action, the one the keyboard's search key sends, opens a SearchState
        // filtered by the typed text.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        SearchState state = (SearchState) a.getStateStack().currState();
        assertEquals("the", state.getFeedGroup().filter);

        List<String> expected = new ArrayList<String>();
        // Two result pages are expected; the request for a third page must mark the search as
        // done.
        for (int p = 1; p <= 2; p++) {
            expected.addAll(titles(new JSONObject(fetch(SEARCH + p)).getJSONObject("search").getJSONObject("results").getJSONArray("posts")));
        }
        StubServers.reset();
        FeedPage page = waitFor("the results page", () -> searchPage(a));
        assertEquals(expected, scrollToTheEnd(page.getListView(), expected.size()));
        waitFor("the end of the results", () -> state.getFeedGroup().isDone());
        List<String> searches = new ArrayList<String>();
        for (String r : StubServers.requests()) {
            if (r.contains("search.json")) {
                // Keeps only the page number of each search request.
                searches.add(r.replaceAll(".*[?&]page=(\\d+).*", "$1"));
            }
        }
        assertEquals(List.of("1", "2", "3"), searches);

        StubServers.reset();
        pull(page);
        // A pull replaces the search state with a new one and shows the first result again.
        waitFor("the first results again", () -> a.getStateStack().currState() != state && card(a, 0) != null && card(a, 0).contains(expected.get(0)));
        // The reload asks for page 1 again, with its parameters in a different order from SEARCH.
        assertTrue(StubServers.requests().toString(), StubServers.requests().contains("GET https://api.syrira.com/v1/search.json?q=the&page=1&per_page=30"));
    }

    /** Scrolls the list down to its end as a finger would, and returns the titles seen, each once. */
    private static List<String> scrollToTheEnd(ListView list, int cards) {
        Set<String> seen = new LinkedHashSet<String>();
        waitFor("the list's end after " + cards + " cards", () -> {
            seen.addAll(visibleTexts(list, R.id.title_text));
            // Moves half a list height per step, so every row passes through view and its title is
            // collected.
            list.scrollListBy(list.getHeight() / 2);
            // Done once every card has been seen and the list's last row is visible.
            return seen.size() >= cards && list.getLastVisiblePosition() == list.getCount() - 1;
        });
        return new ArrayList<String>(seen);
    }

    /** A pull on the page: its SwipeRefreshLayout's refresh (the spinner's animation, which ends it, needs real frames). */
    private static void pull(FeedPage page) throws Exception {
        // Reads the private mListener by reflection and calls its onRefresh, as a completed pull
        // would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(page.getView())).onRefresh();
    }

    /** The rows after the list's top padding, as the adapter makes them: a card's title, or an ad's text. */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<String>();
        // Starts at 1, skipping the top padding row; getView with no recycled view builds each row
        // even when it is off screen.
        for (int i = 1; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView title = row.findViewById(R.id.title_text);
            // A row with no title_text is an ad row, and its text comes from feed_admob_ad.
            rows.add(title != null ? title.getText().toString() : ((TextView) row.findViewById(R.id.feed_admob_ad)).getText().toString());
        }
        return rows;
    }

    private static void tap(View v) {
        // A down and an up 50 ms later, both at (5, 5) inside the view, make a tap.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    /** The texts of the i-th card on screen, or null while there is none. */
    private static List<String> card(MainActivity a, int i) {
        View card = cardView(a, i);
        return card == null ? null : visibleTexts(card);
    }

    /** The i-th card on screen, once the pager has come to rest. */
    private static View cardView(MainActivity a, int i) {
        ViewPager pager = a.findViewById(R.id.feed_pager);
        if (pager != null) {
            pager.computeScroll(); // the pager moves on as frames are drawn
            // At rest, scrollX equals the current page times the page width; for example, page 2
            // of a 1080-pixel-wide pager sits at 2160, and any other value means the pager is
            // still moving.
            if (pager.getScrollX() != pager.getCurrentItem() * pager.getWidth()) {
                return null;
            }
        }
        List<View> cards = new ArrayList<View>();
        collectCards(a.findViewById(R.id.fragment_container), cards);
        return i < cards.size() ? cards.get(i) : null;
    }

    private static void collectCards(View v, List<View> cards) {
        // Hidden views and views wholly off screen are skipped along with their children, so cards
        // on neighbouring pager pages are not counted.
        if (v.getVisibility() != View.VISIBLE || !v.getGlobalVisibleRect(new android.graphics.Rect())) {
            return;
        }
        // A card's front ends the descent, so nothing inside it is searched for further cards.
        if (v.getId() == R.id.feed_front) {
            cards.add(v);
        } else if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                collectCards(((android.view.ViewGroup) v).getChildAt(i), cards);
            }
        }
    }

    private static FeedPage page(MainActivity a, FeedTier tier) {
        // Returns the tier's FeedPage only once its view exists, and null otherwise, so waitFor
        // keeps polling.
        for (Fragment f : a.getScreenHolder().getFeedPagerScreen().getChildFragmentManager().getFragments()) {
            if (f instanceof FeedPage && ((FeedPage) f).getTier() == tier && f.getView() != null) {
                return (FeedPage) f;
            }
        }
        return null;
    }

    private static FeedPage searchPage(MainActivity a) {
        // The search results FeedPage is the fragment in the search screen's feed_page_container.
        Fragment f = a.getScreenHolder().getSearchScreen().getChildFragmentManager().findFragmentById(R.id.feed_page_container);
        return f != null && f.getView() != null ? (FeedPage) f : null;
    }

    private static String shares(JSONObject summary) throws Exception {
        int total = summary.getJSONObject("shares").getInt("total");
        // Totals under 1000 are shown as plain numbers, and larger ones in thousands with one
        // decimal; for example, 1234 gives 1.2K, and Locale.US keeps the decimal point a dot.
        return total < 1000 ? Integer.toString(total) : String.format(Locale.US, "%.1fK", total / 1000f);
    }

    private static List<String> titles(JSONArray page) throws Exception {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < page.length(); i++) {
            titles.add(page.getJSONObject(i).getString("title"));
        }
        return titles;
    }
}
