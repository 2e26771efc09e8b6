/*
 * Drives the app end to end under Robolectric: each test launches MainActivity, taps a card in the
 * feed pager, waits for the article state and its views, then checks the article's layout, its
 * side pages, how its links are handled or what the pulls at its end do. Waiting goes through
 * AppTestBase's waitFor, which the helpers at the bottom wrap. The pull helpers share the downTime
 * and fingerY fields, so pull must run before release, since each event reuses the same gesture
 * start and finger position. Tests that need the in-app comments and share pages turn
 * IntentsClient off first.
 */
package com.syrira.android.presenter.fragment.screens;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrira.android.AppTestBase;
import com.syrira.android.model.intents.IntentsClient;
import com.syrira.android.phoenix.R;
import com.syrira.android.presenter.activity.MainActivity;
import com.syrira.android.presenter.fragment.screens.ArticlePagerScreen.ArticlePageType;
import com.syrira.android.states.ArticleState;
import com.syrira.android.states.FeedState;
import com.syrira.android.states.ManageFragmentState;
import com.syrira.android.states.SearchState;
import com.syrira.android.util.constants.MashConstants;
import com.syrira.android.view.article.ArticleView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import org.junit.Test;

import stubs.server.StubServers;

/** Articles opened from the feeds: the page, its pager, its links and the pulls at its end. */
public class ArticlePagerScreenTest extends AppTestBase {

    private static final String MAP = "Open-source map project passes one million editors";
    private static final String LONG_ROAD = "The long road: a year on the new rail line";

    /**
     * Start time of the current drag, set once by pull and stamped on every event touch sends, so
     * the scroll view sees one gesture from down to up.
     */
    private long downTime;
    /**
     * Vertical finger position of the drag: it starts at 400 and drops 10 each frame, going
     * negative on a long pull.
     */
    private int fingerY;

    @Test
    public void cardOpensTheArticleWithItsHeaderNativeBodyAndAd() {
        MainActivity a = launch();
        waitFor("the Hot cards", () -> cardFront(a.findViewById(R.id.feed_pager), MAP)).performClick();
        // the transition grows the card's copy, then pushes the article; the post is loading then
        assertEquals(View.VISIBLE, a.findViewById(R.id.transition_layer).getVisibility());
        assertEquals(MAP, ((TextView) a.findViewById(R.id.fake_title)).getText().toString());
        // Runs main-looper tasks one at a time so the test stops as soon as the article state is
        // pushed, before its post has loaded; the 1000 cap keeps a stuck transition from looping
        // forever.
        for (int i = 0; i < 1000 && !(a.getStateStack().currState() instanceof ArticleState); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // At this moment the spinner shows and the ad is held INVISIBLE, so it keeps its space,
        // until the body arrives.
        assertEquals(View.VISIBLE, a.findViewById(android.R.id.progress).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.article_ad).getVisibility());

        ArticleView body = loaded(a);
        // The first four visible texts in the container are the title, the byline, the share count
        // and its label, in layout order.
        assertEquals(Arrays.asList(MAP, "BY DANA WHITFIELD", "14.5K", "Shares"),
                visibleTexts(a.findViewById(R.id.article_container)).subList(0, 4));
        waitFor("the picture", () -> ((ImageView) a.findViewById(R.id.article_pic)).getDrawable() != null);
        List<String> kinds = new ArrayList<String>();
        // Collects each body child's class name to check which native blocks the post was built
        // into, and in what order.
        for (int i = 0; i < body.getChildCount(); i++) {
            kinds.add(body.getChildAt(i).getClass().getSimpleName());
        }
        assertEquals(Arrays.asList("TextView", "FigureView", "TextView", "BlockquoteView", "TextView", "GalleryView",
                "TextView", "WebViewEx", "TextView", "NextUpView", "GalleryView"), kinds);
        assertEquals(4, ((ViewGroup) body.getChildAt(9)).getChildCount()); // the header and three stories
        WebView embedView = (WebView) body.getChildAt(7);
        String embed = shadowOf(embedView).getLastLoadDataWithBaseURL().data;
        // The (?s) flag lets the dot match newlines, so the iframe may sit anywhere in the
        // multi-line HTML handed to the WebView.
        assertTrue(embed.matches("(?s).*<iframe [^>]*src=\"http://news.example/static/embed-map.html\".*"));
        // the app goes to the background and back: the embed pauses and plays again
        main.pause();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(embedView).wasOnPauseCalled());
        main.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(embedView).wasOnResumeCalled());
        // After the trip to the background and back, neither the spinner nor the warning is
        // showing.
        assertEquals(View.GONE, a.findViewById(android.R.id.progress).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.warning_container).getVisibility());

        // the velocity graph draws once its page has loaded
        WebView graph = a.findViewById(R.id.velocity_graph);
        assertEquals(View.VISIBLE, graph.getVisibility());
        // Robolectric never loads pages, so the test fires onPageFinished itself; the drawing then
        // arrives as the graph's last loaded URL, which ends in the renderVelocity call with
        // twelve points.
        pageLoaded(graph);
        waitFor("the graph drawn", () -> shadowOf(graph).getLastLoadedUrl()
                .endsWith("canvas.renderVelocity([0, 30, 20, 10, 40, 30, 20, 10, 40, 30, 20, 50]);"));
    }

    @Test
    public void longformSlidesInAndShowsTheSitePageInOneWebView() {
        MainActivity a = launch();
        waitFor("the Hot cards", () -> cardFront(a.findViewById(R.id.feed_pager), LONG_ROAD)).performClick();
        // no card transition: the article opens at once, with the slide animations
        ArticleState state = (ArticleState) a.getStateStack().currState();
        // The first two entries are the slide in and slide out animations; the last two are zero.
        assertArrayEquals(new int[] {android.R.anim.slide_in_left, android.R.anim.slide_out_right, 0, 0}, state.getTransition());
        WebView page = longform(a);
        // The longform post shows no native title, because its whole body is the site page.
        assertEquals(View.GONE, a.findViewById(R.id.title_text).getVisibility());
        // The text container and the ad appear only after the page reports it has finished, which
        // the test reports by hand.
        pageLoaded(page);
        waitFor("the page shown with its ad", () -> a.findViewById(R.id.text_container).getVisibility() == View.VISIBLE
                && a.findViewById(R.id.article_ad).getVisibility() == View.VISIBLE);
    }

    @Test
    public void failedLoadShowsTheWarning() {
        MainActivity a = launch();
        View card = waitFor("the Hot cards", () -> cardFront(a.findViewById(R.id.feed_pager), MAP));
        // The posts stub goes down only after the cards are on screen, so the feed loads but the
        // post fetch fails.
        StubServers.makeUnavailable(StubServers.POSTS);
        card.performClick();
        waitFor("the warning", () -> a.findViewById(R.id.warning_container).getVisibility() == View.VISIBLE);
        // the card's title stays over the warning
        assertEquals(Arrays.asList(MAP), visibleTexts(a.findViewById(R.id.article_container), R.id.title_text));
        assertEquals(Arrays.asList("This story could not be loaded. Check your connection and try again."),
                visibleTexts(a.findViewById(R.id.warning_container)));
        // A failed load leaves neither the spinner nor the ad showing.
        assertEquals(View.GONE, a.findViewById(android.R.id.progress).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.article_ad).getVisibility());
    }

    @Test
    public void commentsAndSharePagesByTabOrSwipeAndBackReturnsToTheArticle() {
        // With IntentsClient off, the share button opens the in-app share page rather than the
        // system chooser.
        IntentsClient.setEnabled(false);
        MainActivity a = open(MAP);
        ArticlePagerScreen screen = a.getScreenHolder().getArticlePagerScreen();
        WebView comments = a.findViewById(R.id.comments_webview);

        a.findViewById(R.id.comment_button).performClick();
        // Comments load the post's site URL with its #comments anchor into the comments WebView.
        waitFor("the comments", () -> screen.getCurrentPage() == ArticlePageType.COMMENTS
                && "http://newssite.example/2013/08/08/open-map-project-million-editors/#comments".equals(shadowOf(comments).getLastLoadedUrl()));
        // Back from a side page only returns the pager to the article page; it does not pop the
        // article state.
        a.onBackPressed();
        assertEquals(ArticlePageType.ARTICLE, screen.getCurrentPage());

        a.findViewById(R.id.share_button_article).performClick();
        waitFor("the share page", () -> screen.getCurrentPage() == ArticlePageType.SHARE);
        View share = a.findViewById(R.id.social_share);
        assertEquals(MAP, ((TextView) share.findViewById(R.id.title_text)).getText().toString());
        a.onBackPressed();
        assertEquals(ArticlePageType.ARTICLE, screen.getCurrentPage());

        ((ViewPager) a.findViewById(R.id.article_pager)).setCurrentItem(ArticlePageType.COMMENTS.getPos());
        waitFor("the comments by a swipe", () -> screen.getCurrentPage() == ArticlePageType.COMMENTS);
        a.onBackPressed();
        assertEquals(ArticlePageType.ARTICLE, screen.getCurrentPage());
        assertTrue(a.getStateStack().currState() instanceof ArticleState);
        // A second back, now on the article page, pops the article state to the feed.
        a.onBackPressed();
        assertTrue(a.getStateStack().currState() instanceof FeedState);
    }

    @Test
    public void linksOpenTheSiteArticleInTheAppInfoScreensEmailOrTheSystem() {
        MainActivity a = open(MAP);
        ArticleState first = (ArticleState) a.getStateStack().currState();
        // The first body child is a TextView whose Spanned text carries four ClickableSpans, which
        // the steps below use by index.
        TextView text = (TextView) loaded(a).getChildAt(0);
        Spanned spanned = (Spanned) text.getText();
        ClickableSpan[] links = spanned.getSpans(0, spanned.length(), ClickableSpan.class);
        assertEquals(4, links.length);

        // A link to another article on the site pushes a new article state over this one, and back
        // restores the very same state object.
        links[0].onClick(text);
        waitFor("the linked article", () -> visibleTexts(a.findViewById(R.id.article_container), R.id.title_text)
                .equals(Arrays.asList("Startup builds a battery from recycled glass")));
        a.onBackPressed();
        assertSame(first, a.getStateStack().currState());
        waitFor("the first article again", () -> visibleTexts(a.findViewById(R.id.article_container), R.id.title_text)
                .equals(Arrays.asList(MAP)));

        links[1].onClick(text);
        // This link opens the About page as a managed-fragment state.
        assertSame(ManageFragmentState.ABOUT, a.getStateStack().currState());
        waitFor("the About text", () -> String.join("", visibleTexts(a.findViewById(R.id.info_page_text))).startsWith("A news reader"));
        a.onBackPressed();
        // handleLink is also called directly here: a full site URL with the phoenix flag and a
        // bare site-relative path both map to info screens.
        MashConstants.handleLink(a, "http://newssite.example/privacy/?phoenix=1");
        assertSame(ManageFragmentState.PRIVACY, a.getStateStack().currState());
        a.onBackPressed();
        MashConstants.handleLink(a, "/terms/");
        assertSame(ManageFragmentState.TERMS, a.getStateStack().currState());
        a.onBackPressed();
        assertSame(first, a.getStateStack().currState());

        // A mail link starts a chooser that wraps an ACTION_SENDTO intent.
        links[2].onClick(text);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:tips@newssite.example", email.getDataString());
        // An off-site link starts a plain ACTION_VIEW for the system, and the article state stays
        // on top.
        links[3].onClick(text);
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://www.example.org/maps/annual-report", view.getDataString());
        assertSame(first, a.getStateStack().currState());
    }

    @Test
    public void lightPullAtTheEndOpensTheNextArticle() {
        MainActivity a = open(MAP);
        ArticleState first = (ArticleState) a.getStateStack().currState();
        // Before any pull, the teaser at the article's end already names the next card's title.
        waitFor("the next article's teaser", () -> LONG_ROAD.equals(
                ((TextView) a.findViewById(R.id.next_article_text)).getText().toString()));
        View arrow = a.findViewById(R.id.next_article_arrow);
        // A light pull: the finger moves just until the arrow starts to turn, then the arrow must
        // settle at 180 degrees before the finger lifts.
        pull(a, () -> arrow.getRotation() != 0);
        waitFor("the arrow turned", () -> arrow.getRotation() == 180);
        release(a);
        waitFor("the next article", () -> a.getStateStack().currState() != first);
        // The new state's feed position is the one the first state gave as next.
        assertEquals(first.getNextFeedPos(), ((ArticleState) a.getStateStack().currState()).feedPos);
        // The next article is the longform post, so it must load as a single WebView page.
        longform(a);
    }

    @Test
    public void superPullGoesBackToTheFeedOrSearchAtTheNextCard() {
        MainActivity a = open(MAP);
        // Pulling far enough to reveal the fake feed behind the teaser returns to the feed instead
        // of opening the next article, with the next card brought to the top.
        superPull(a);
        waitFor("the feed", () -> a.getStateStack().currState() instanceof FeedState);
        waitFor("the next card on top", () -> topTitle(a.findViewById(R.id.feed_pager)).equals(LONG_ROAD));

        EditText search = a.findViewById(R.id.searchbar_search_field);
        search.setText("the");
        search.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        // While the list is empty the lambda returns null, so the wait lasts until results have
        // appeared.
        List<String> results = waitFor("the results", () -> {
            List<String> t = visibleTexts(a.findViewById(R.id.feed_page_container), R.id.title_text);
            return t.isEmpty() ? null : t;
        });
        cardFront(a.findViewById(R.id.feed_page_container), results.get(0)).performClick();
        waitFor("the result's article", () -> a.getStateStack().currState() instanceof ArticleState);
        // The next summary's title is read before the pull, because after the super pull the
        // search list's top card must be that one.
        String next = ((ArticleState) a.getStateStack().currState()).getNextSummaryOnList().getTitle();
        loaded(a);
        superPull(a);
        waitFor("the results", () -> a.getStateStack().currState() instanceof SearchState);
        waitFor("the next result on top", () -> topTitle(a.findViewById(R.id.feed_page_container)).equals(next));
    }

    /** Launches the app and opens the Hot card with that title, once its post has loaded. */
    private MainActivity open(String title) {
        MainActivity a = launch();
        waitFor("the Hot cards", () -> cardFront(a.findViewById(R.id.feed_pager), title)).performClick();
        waitFor("the article", () -> a.getStateStack().currState() instanceof ArticleState);
        loaded(a);
        return a;
    }

    /**
     * Waits until both the text container and the ad are visible, the sign that the post has
     * loaded, then returns the article body view.
     */
    private static ArticleView loaded(MainActivity a) {
        waitFor("the article shown", () -> a.findViewById(R.id.text_container).getVisibility() == View.VISIBLE
                && a.findViewById(R.id.article_ad).getVisibility() == View.VISIBLE);
        return a.findViewById(R.id.article_view);
    }

    /** The longform post's page, loading in the article's one WebView. */
    private static WebView longform(MainActivity a) {
        return waitFor("the longform page", () -> {
            ArticleView av = a.findViewById(R.id.article_view);
            // Ready only when the body holds one WebView whose last URL is the longform post's
            // page with the phoenix flag; otherwise null, and the wait goes on.
            return av.getChildCount() == 1 && av.getChildAt(0) instanceof WebView
                    && "http://newssite.example/2013/08/08/long-road-year-on-the-new-rail-line/?phoenix=1"
                            .equals(shadowOf((WebView) av.getChildAt(0)).getLastLoadedUrl()) ? (WebView) av.getChildAt(0) : null;
        });
    }

    private static String topTitle(View feed) {
        List<String> titles = visibleTexts(feed, R.id.title_text);
        // Gives an empty string when no title is visible, so a caller comparing titles just keeps
        // waiting.
        return titles.isEmpty() ? "" : titles.get(0);
    }

    /** What the WebView reports once its page has loaded. */
    private static void pageLoaded(WebView w) {
        // Passes the last loaded URL, so the client is told the page it actually asked for has
        // finished.
        shadowOf(w).getWebViewClient().onPageFinished(w, shadowOf(w).getLastLoadedUrl());
    }

    /** Pulls past the end until the feed shows behind the teaser, then lets go. */
    private void superPull(MainActivity a) {
        View fakeFeed = a.findViewById(R.id.fake_feed_container);
        // The fake feed becomes visible only on a pull long enough to count as a super pull.
        pull(a, () -> fakeFeed.getVisibility() == View.VISIBLE);
        release(a);
    }

    /** A finger drags the article up, a frame at a time, until done; it stays down. */
    private void pull(MainActivity a, Supplier<Boolean> done) {
        // A fresh down time marks a new gesture; touch reuses it for every move and for the final
        // up.
        downTime = SystemClock.uptimeMillis();
        // The finger starts 400 pixels down the scroll view and moves up 10 pixels per step.
        fingerY = 400;
        touch(a, MotionEvent.ACTION_DOWN);
        while (!done.get()) {
            // Fails instead of looping forever if done never becomes true: after 1040 moves
            // fingerY reaches -10000 and the next check fails.
            assertTrue("pulled too far", fingerY > -10000);
            fingerY -= 10;
            touch(a, MotionEvent.ACTION_MOVE);
            // Each step advances the main looper by 16 ms, about one frame, so animations and
            // posted work run before done is checked again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    private void release(MainActivity a) {
        // The up event carries the last fingerY, so the view sees the release where the drag
        // stopped.
        touch(a, MotionEvent.ACTION_UP);
    }

    private void touch(MainActivity a, int action) {
        // Every event goes to the article's scroll view at x 160 and the current fingerY, with the
        // gesture's down time, so the view treats them as one stream.
        MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, 160, fingerY, 0);
        a.findViewById(R.id.article_scroll).dispatchTouchEvent(e);
        // The event goes back to its pool once dispatched and is not used after this.
        e.recycle();
    }
}
