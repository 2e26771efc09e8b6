/*
 * Tests MainActivity's state stack. Back pops an article, a menu or a search to the same feed
 * state, and then finishes the activity. Recreation restores the whole stack. A menu on top is
 * replaced instead of stacked. A push during the card's flight to the article is refused. stack()
 * copies getIterable(), whose order is top first and ends at State.INIT_STATE.
 */
package com.syrira.android.presenter.mainact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.syrira.android.AppTestBase;
import com.syrira.android.phoenix.R;
import com.syrira.android.presenter.activity.MainActivity;
import com.syrira.android.states.ArticleState;
import com.syrira.android.states.FeedState;
import com.syrira.android.states.ManageFragmentState;
import com.syrira.android.states.MenuState;
import com.syrira.android.states.SearchState;
import com.syrira.android.states.State;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class StateStackTest extends AppTestBase {

    /**
     * The title of the first card served. It identifies both the feed and the opened article.
     */
    private static final String FIRST_TITLE = "Open-source map project passes one million editors";

    @Test
    public void backWalksFromArticleMenuAndSearchToTheFeedThenLeaves() {
        MainActivity a = launch();
        // The feed state is kept as an object. assertFeedShown uses assertSame, so Back must
        // return to this very instance.
        State feed = a.getStateStack().currState();

        openFirstArticle(a);
        a.onBackPressed();
        assertFeedShown(a, feed);

        a.findViewById(R.id.syrira_menu_button).performClick();
        waitFor("the section menu", () -> a.findViewById(R.id.syrira_menu).getVisibility() == View.VISIBLE);
        a.onBackPressed();
        waitFor("the section menu to close", () -> a.findViewById(R.id.syrira_menu).getVisibility() == View.GONE);
        assertFeedShown(a, feed);

        EditText field = a.findViewById(R.id.searchbar_search_field);
        field.setText("zzzz");
        // IME_ACTION_SEARCH acts as the keyboard's search key on the bar's field.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(a.getStateStack().currState() instanceof SearchState);
        waitFor("the search warning", () -> visibleTexts(a.findViewById(R.id.fragment_container), R.id.text_warning_title).size() == 1);
        a.onBackPressed();
        assertFeedShown(a, feed);

        // a touch on the menu's overlay closes it
        a.findViewById(R.id.profile_menu_button).performClick();
        waitFor("the profile menu", () -> a.findViewById(R.id.profile_menu).getVisibility() == View.VISIBLE);
        long now = SystemClock.uptimeMillis();
        a.findViewById(R.id.profile_menu_overlay).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        waitFor("the profile menu to close", () -> a.findViewById(R.id.profile_menu).getVisibility() == View.GONE);
        assertFeedShown(a, feed);

        assertFalse(a.isFinishing());
        // With only the feed left, Back finishes the activity instead of popping.
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void recreatedActivityComesBackOnTheArticleWithTheStackBeneath() {
        MainActivity a = launch();
        State feed = a.getStateStack().currState();
        openFirstArticle(a);
        State article = a.getStateStack().currState();

        // recreate() replaces the activity, so main.get() is a new instance whose stack is
        // compared with the old states.
        main.recreate();
        MainActivity b = main.get();
        assertEquals(Arrays.asList(article, feed, State.INIT_STATE), stack(b));
        waitFor("the article after recreation", () -> visibleTexts(b.findViewById(R.id.fragment_container), R.id.title_text).contains(FIRST_TITLE));
        b.onBackPressed();
        assertFeedShown(b, feed);
        b.onBackPressed();
        assertTrue(b.isFinishing());
    }

    @Test
    public void aMenuOnTopGivesWayToTheNextStateAndBackSkipsIt() {
        MainActivity a = launch();
        State feed = a.getStateStack().currState();

        a.findViewById(R.id.syrira_menu_button).performClick();
        // Tapping the profile button while the section menu is open leaves PROFILE directly on the
        // feed, with no MASH beneath it.
        a.findViewById(R.id.profile_menu_button).performClick();
        assertEquals(Arrays.asList(MenuState.PROFILE, feed, State.INIT_STATE), stack(a));
        waitFor("the section menu to close", () -> a.findViewById(R.id.syrira_menu).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, a.findViewById(R.id.profile_menu).getVisibility());

        // Row 2 is Privacy. Its page state takes PROFILE's place instead of stacking on it, so
        // Back goes straight to the feed.
        shadowOf((ListView) a.findViewById(R.id.profile_menu_list)).performItemClick(2);
        assertEquals(Arrays.asList(ManageFragmentState.PRIVACY, feed, State.INIT_STATE), stack(a));
        waitFor("the profile menu to close", () -> a.findViewById(R.id.profile_menu).getVisibility() == View.GONE);
        a.onBackPressed();
        assertFeedShown(a, feed);
    }

    @Test
    public void aPushDuringTheCardTransitionIsRefused() {
        MainActivity a = launch();
        State feed = a.getStateStack().currState();
        waitFor("a card", () -> a.<View>findViewById(R.id.feed_front)).performClick();
        // the card is still flying to the article's place: the menu does not open over it
        a.findViewById(R.id.profile_menu_button).performClick();
        assertSame(feed, a.getStateStack().currState());
        waitFor("the article", () -> a.getStateStack().currState() instanceof ArticleState);
        assertEquals(View.GONE, a.findViewById(R.id.profile_menu).getVisibility());
        // Only the article sits above the feed, which confirms that the refused menu never entered
        // the stack.
        assertEquals(Arrays.asList(a.getStateStack().currState(), feed, State.INIT_STATE), stack(a));
    }

    private void openFirstArticle(MainActivity a) {
        waitFor("a card", () -> a.<View>findViewById(R.id.feed_front)).performClick();
        // One byline author text is taken as the sign that the article has loaded its content.
        waitFor("the article", () -> a.getStateStack().currState() instanceof ArticleState
                && visibleTexts(a.findViewById(R.id.fragment_container), R.id.byline_author_text).size() == 1);
        assertEquals(FIRST_TITLE, visibleTexts(a.findViewById(R.id.fragment_container), R.id.title_text).get(0));
    }

    private static void assertFeedShown(MainActivity a, State feed) {
        assertSame(feed, a.getStateStack().currState());
        waitFor("the feed's cards", () -> visibleTexts(a.findViewById(R.id.feed_pager), R.id.title_text).contains(FIRST_TITLE));
    }

    private static List<State> stack(MainActivity a) {
        List<State> states = new ArrayList<State>();
        a.getStateStack().getIterable().forEach(states::add);
        return states;
    }
}
