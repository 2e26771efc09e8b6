/*
 * Gives each Robolectric test a fresh app. Before each test it re-initialises the image loader
 * through a new onCreate, starts and resets the stub servers, and clears the app's static caches
 * by reflection; after each test it resets the servers again. launch drives SplashPageActivity
 * until it asks for MainActivity, then builds that activity from the captured intent, leaving both
 * controllers for subclasses. waitFor is the one loop that advances the main looper and real time
 * together, and every wait, including settle, launch and the sign-in and menu helpers, goes
 * through it. The view helpers walk the view tree depth-first and skip anything hidden or off
 * screen.
 */
package com.syrira.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.syrira.android.model.ArticleCache;
import com.syrira.android.model.FeedAdConfiguration;
import com.syrira.android.model.notifications.NotificationClient;
import com.syrira.android.phoenix.R;
import com.syrira.android.presenter.activity.MainActivity;
import com.syrira.android.presenter.activity.SplashPageActivity;
import com.syrira.android.presenter.mainact.StateStack;
import com.syrira.android.states.State;
import com.syrira.android.util.feed.FeedCache;
import com.syrira.android.util.feed.FeedTier;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import stubs.server.StubServers;

/**
 * Base of the tests that run the app: starts the stand-in servers (clean for each test), launches
 * the app the way a phone does (splash page, then the main screen it starts), and waits on the
 * main looper while the app's background work runs on real threads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /** How long waitFor waits, in real time. */
    protected static final long TIMEOUT_MS = 30000;

    /** The tiers' ad placement before any ad configuration was read; the tiers keep it in statics. */
    private static final Map<FeedTier, FeedAdConfiguration> DEFAULT_ADS = new EnumMap<FeedTier, FeedAdConfiguration>(FeedTier.class);

    static {
        // The defaults are copied into new objects, so later writes to a tier's configuration
        // cannot alter them.
        for (FeedTier t : FeedTier.values()) {
            FeedAdConfiguration c = t.feedAdsConfiguration;
            DEFAULT_ADS.put(t, new FeedAdConfiguration(c.isAdsEnabled(), c.getAdsStartPosition(), c.getAdsInterval()));
        }
    }

    /**
     * Set by launch and null until a test calls it; signInThroughTheBrowser needs main to be set.
     */
    protected ActivityController<SplashPageActivity> splash;
    protected ActivityController<MainActivity> main;

    @Before
    public void startServers() throws Exception {
        // The image loader is a singleton that the first test's application set up, so this test's
        // application sets it up again, for itself. It is never left without a setup between
        // tests, where work left over from the last test may still reach it.
        ImageLoader.getInstance().destroy();
        // Calling onCreate directly repeats the application's setup: it stores the context again
        // and re-initialises the loader destroyed on the line above.
        RuntimeEnvironment.getApplication().onCreate();
        StubServers.start();
        // reset follows start, so each test begins from the servers' reset state whatever ran
        // before it.
        StubServers.reset();
        // The app keeps feeds, ad placement, its push client and full posts in statics, which
        // outlive a test.
        ((Map<?, ?>) staticField(FeedCache.class, "mainFeeds")).clear();
        ((LruCache<?, ?>) staticField(FeedCache.class, "searchFeeds")).evictAll();
        // Each tier gets a fresh copy of its saved default rather than the saved object itself, so
        // a test that changes it cannot change the defaults for the next test.
        for (FeedTier t : FeedTier.values()) {
            FeedAdConfiguration c = DEFAULT_ADS.get(t);
            t.feedAdsConfiguration = new FeedAdConfiguration(c.isAdsEnabled(), c.getAdsStartPosition(), c.getAdsInterval());
        }
        // The field names must match the app's private fields exactly; otherwise getDeclaredField
        // throws NoSuchFieldException and the test fails before it starts.
        setStaticField(NotificationClient.class, "mInstance", null);
        setStaticField(StateStack.class, "savedStack", null);
        ((LruCache<?, ?>) staticField(ArticleCache.class, "articles")).evictAll();
        ((Map<?, ?>) staticField(ArticleCache.class, "tasks")).clear();
    }

    @After
    public void stopApp() {
        // Only the servers are reset here; the app's statics are cleared at the start of the next
        // test instead.
        StubServers.reset();
    }

    /**
     * Starts the app from its launcher activity, follows the activity the splash page starts to the
     * main screen, and returns once the main screen has opened its first state.
     */
    protected MainActivity launch() {
        // setup runs create, start, postCreate, resume and visible, so the splash page goes
        // through its normal startup.
        splash = Robolectric.buildActivity(SplashPageActivity.class).setup();
        // getNextStartedActivity returns null until the splash starts something, which keeps
        // waitFor looping; once returned, the intent is taken off the shadow's queue.
        Intent next = waitFor("the splash page to start the main screen",
                () -> shadowOf(splash.get()).getNextStartedActivity());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The splash is paused and stopped, as when another activity covers it, but it is not
        // destroyed.
        splash.pause().stop();
        // Building from the captured intent passes on whatever extras the splash put into it.
        main = Robolectric.buildActivity(MainActivity.class, next).setup();
        waitFor("the main screen to open", () -> main.get().getStateStack().currState() != State.INIT_STATE);
        return main.get();
    }

    /**
     * Runs the main looper, moving its clock on a little at a time (for postDelayed and
     * animations), until the value is there: neither null nor false. Fails after TIMEOUT_MS.
     */
    protected static <T> T waitFor(String what, Supplier<T> value) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The deadline is in wall-clock time, because the work being waited on runs on real
        // threads that the looper's clock does not drive.
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            // idle runs whatever is already due on the main looper before each check, so values
            // set by posted callbacks are seen.
            looper.idle();
            T v = value.get();
            // Null and Boolean.FALSE mean not yet; any other value, including 0 or an empty list,
            // ends the wait.
            if (v != null && !Boolean.FALSE.equals(v)) {
                return v;
            }
            // The value is checked before the deadline, so a value that appears at the last moment
            // still wins.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            // Each round moves the looper clock 20 ms so delayed posts and animations progress,
            // then sleeps 10 ms of real time so background threads can run.
            looper.idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a failure rather than being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Waits until the background work started so far (AsyncTask's serial queue) is done and what
     * it handed to the main looper has run.
     */
    protected static void settle() {
        // An empty task queued behind everything already on the serial executor can only finish
        // after all of it, since that executor runs one task at a time in order. Work those tasks
        // hand to other executors is not waited for.
        FutureTask<Void> done = new FutureTask<Void>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(done);
        waitFor("the background work", done::isDone);
        // The final idle runs what the finished tasks posted to the main looper, such as
        // AsyncTask's onPostExecute.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A stand-in server's answer, read directly (not through the app). */
    protected static String fetch(String url) throws IOException {
        // Reads the whole body into memory and decodes it as UTF-8; an HTTP error status makes
        // openStream throw an IOException.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The texts of the TextViews under root that are on screen, in tree order. */
    protected static List<String> visibleTexts(View root) {
        List<String> texts = new ArrayList<String>();
        // An id of 0 means no id filter; see collectTexts.
        collectTexts(root, 0, texts);
        return texts;
    }

    /** The texts of the on-screen TextViews under root with the given id. */
    protected static List<String> visibleTexts(View root, int id) {
        List<String> texts = new ArrayList<String>();
        collectTexts(root, id, texts);
        return texts;
    }

    private static void collectTexts(View v, int id, List<String> texts) {
        // Returning here skips the view's whole subtree, so nothing inside a hidden or off-screen
        // parent is collected.
        if (v.getVisibility() != View.VISIBLE || !v.getGlobalVisibleRect(new Rect())) {
            return;
        }
        // With id 0 every TextView matches, which also catches Buttons and EditTexts, since they
        // extend TextView.
        if (v instanceof TextView && (id == 0 || v.getId() == id)) {
            // The text is trimmed and blank texts are dropped, so whitespace-only labels never
            // appear in the list.
            String t = ((TextView) v).getText().toString().trim();
            if (!t.isEmpty()) {
                texts.add(t);
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collectTexts(g.getChildAt(i), id, texts);
            }
        }
    }

    private static Object staticField(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        // setAccessible lets reflection read private fields; null works as the instance only
        // because the field is static.
        f.setAccessible(true);
        return f.get(null);
    }

    private static void setStaticField(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        // A value whose type does not fit the field makes set throw IllegalArgumentException; null
        // fits any reference field.
        f.set(null, value);
    }

    /** The first view with the id under root that is on screen, in tree order; null if none is. */
    protected static View onScreen(View root, int id) {
        // Same visibility rule as collectTexts; the search is depth-first with parents before
        // children, and the first match wins.
        if (root.getVisibility() != View.VISIBLE || !root.getGlobalVisibleRect(new Rect())) {
            return null;
        }
        if (root.getId() == id) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View v = onScreen(g.getChildAt(i), id);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }

    /**
     * Plays the browser that the main screen handed Twitter's sign-in page to: the main screen goes
     * to the background, the page (which approves at once) redirects to the app's oauth://syrira
     * callback, and the browser hands that back to the main screen as a VIEW intent.
     */
    protected void signInThroughTheBrowser() throws IOException {
        // The sign-in page must be the next started activity; any earlier intent still queued
        // would be taken instead and fail the ACTION_VIEW check.
        Intent page = waitFor("the sign-in page handed to the browser", () -> shadowOf(main.get()).getNextStartedActivity());
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // Pause and stop play the browser covering the app; restart, newIntent and resume then
        // play the return carrying the callback URI.
        main.pause().stop();
        main.restart().newIntent(new Intent(Intent.ACTION_VIEW, redirectOf(page.getData()))).resume();
    }

    /** Where a stand-in server's page sends the browser on to. */
    protected static Uri redirectOf(Uri page) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(page.toString()).openConnection();
        // Redirects are not followed, so the 302 and its Location header can be read directly; any
        // other status fails the test.
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        // Location is parsed as given, so a relative Location would give a relative Uri.
        return Uri.parse(c.getHeaderField("Location"));
    }

    /** The clickable front of the card under root whose title is the given one, or null. */
    protected static View cardFront(View root, String title) {
        // findViewById searches root and every descendant, so a null t means no title anywhere
        // below; the loop then never starts, which prunes that subtree.
        TextView t = root.findViewById(com.syrira.android.phoenix.R.id.title_text);
        // At a card front its own title decides, and the search never looks inside a card front
        // for another one.
        if (root.getId() == com.syrira.android.phoenix.R.id.feed_front) {
            // The match is against the exact text, with no trimming, unlike visibleTexts.
            return t != null && title.equals(t.getText().toString()) ? root : null;
        }
        for (int i = 0; t != null && root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View v = cardFront(((ViewGroup) root).getChildAt(i), title);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    /** Opens the profile menu with its button and taps its row with the given text. */
    protected static void pickFromProfileMenu(MainActivity activity, String item) {
        // The click only opens the menu; its rows may appear later, so the row's index is waited
        // for.
        activity.findViewById(R.id.profile_menu_button).performClick();
        ListView menu = (ListView) activity.findViewById(R.id.profile_menu_list);
        int pos = waitFor("the profile menu", () -> {
            // This assumes each visible row gives exactly one text and the list is scrolled to its
            // top, so the text's index equals both the child index and the adapter position used
            // below.
            int i = visibleTexts(menu).indexOf(item);
            // Null rather than -1 keeps waitFor looping, while an index of 0 is a valid answer
            // that ends it.
            return i < 0 ? null : i;
        });
        menu.performItemClick(menu.getChildAt(pos), pos, pos);
    }
}
