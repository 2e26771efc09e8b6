/*
 * Simulates a push message arriving as a C2DM broadcast, taps the notification it posts, and
 * follows the activity that HandleNotificationActivity starts. When the app is not running this
 * goes through the splash page; when it is running it goes straight to the existing MainActivity.
 * tapNotification returns the started intent, and startFromSplash runs the splash and main screens
 * from it, storing their controllers in the inherited splash and main fields that leaveTheApp and
 * later steps read. A known link should end on its article at the head of a Rising list, and an
 * unknown one on the Hot feed.
 */
package com.syrira.android.presenter.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.syrira.android.AppTestBase;
import com.syrira.android.model.notifications.NotificationClient;
import com.syrira.android.phoenix.R;
import com.syrira.android.states.ArticleState;
import com.syrira.android.states.FeedState;
import com.syrira.android.util.feed.FeedTier;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.StubServers;

public class HandleNotificationActivityTest extends AppTestBase {

    /** A push's link is the id of the post it names, dated as the post is. */
    private static final String POST_ID = "2013/08/04/mountain-village-solar-award";

    @Test
    public void tapWhileTheAppIsNotRunningOpensTheArticleThroughTheSplashPage() throws Exception {
        // The app has run once and been closed, so the tap finds no MainActivity.
        leaveTheApp(launch());

        Intent next = tapNotification(POST_ID);
        // With no main screen alive, the handler routes through the splash page.
        assertEquals(SplashPageActivity.class.getName(), next.getComponent().getClassName());
        MainActivity activity = startFromSplash(next);
        ArticleState article = waitFor("the velocity article", () -> activity.getStateStack().currState() instanceof ArticleState
                ? (ArticleState) activity.getStateStack().currState() : null);
        assertVelocityArticle(activity, article);
    }

    @Test
    public void tapWhileMainActivityRunsOpensTheArticleBehindAProgressDialog() throws Exception {
        MainActivity activity = launch();

        Intent next = tapNotification(POST_ID);
        // With MainActivity running, the handler targets it directly, and the intent is delivered
        // as a new intent to the existing controller.
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        main.newIntent(next);
        // The latest dialog is the progress dialog shown while the article loads; it must close
        // once the article state is on top.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals("Velocity Alert", shadowOf(progress).getTitle().toString());
        ArticleState article = waitFor("the velocity article", () -> activity.getStateStack().currState() instanceof ArticleState
                ? (ArticleState) activity.getStateStack().currState() : null);
        assertFalse(progress.isShowing());
        assertVelocityArticle(activity, article);
    }

    @Test
    public void linkTheApiDoesNotKnowEndsOnTheStandardFeed() throws Exception {
        MainActivity running = launch();
        main.newIntent(tapNotification("2013/08/08/no-such-story"));
        Dialog progress = ShadowDialog.getLatestDialog();
        // A failed load must still close the dialog and leave the feed as the current state.
        waitFor("the failed load to close the progress dialog", () -> !progress.isShowing());
        assertTrue(running.getStateStack().currState() instanceof FeedState);

        // The same unknown link from a closed app also ends on the feed, on the Hot tier.
        leaveTheApp(running);
        MainActivity activity = startFromSplash(tapNotification("2013/08/08/no-such-story"));
        FeedState feed = (FeedState) activity.getStateStack().currState();
        assertEquals(FeedTier.HOT, feed.getCurrentTier());
        waitFor("the Hot cards", () -> !visibleTexts(activity.findViewById(R.id.feed_pager), R.id.title_text).isEmpty());
    }

    /** The linked post on screen, first in a rising feed; the post and the rising tier fetched. */
    private static void assertVelocityArticle(MainActivity activity, ArticleState article) throws Exception {
        String title = new JSONObject(fetch("https://api.syrira.com/v1/posts/" + POST_ID + ".json")).getString("title");
        waitFor("the article's title", () -> visibleTexts(activity.findViewById(R.id.fragment_container), R.id.title_text).contains(title));
        // The article is opened within the Rising tier's list, with the linked post first and more
        // posts after it.
        assertEquals(FeedTier.RISING, article.tier);
        assertEquals(POST_ID, article.getList().get(0).getId());
        assertEquals(POST_ID, article.getPostId());
        assertTrue(article.getList().size() > 1);
        // The post itself was requested by its id as a path ending in .json.
        assertTrue(StubServers.requests().contains("GET https://api.syrira.com/v1/posts/" + POST_ID + ".json"));
    }

    /** A push for the link, and the activity the tap on its notification starts. */
    private static Intent tapNotification(String link) {
        Context app = org.robolectric.RuntimeEnvironment.getApplication();
        // Waits for the subscription that the app's start sets up before sending the push.
        waitFor("the subscription", NotificationClient::isSubscribed);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears earlier notifications, so index 0 below is this push's notification.
        manager.cancelAll();
        // An ordered broadcast of the C2DM receive action in the app's category, carrying title,
        // body and link extras as a push would.
        app.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.syrira.android")
                .putExtra("title", "Velocity alert").putExtra("body", "A story takes off").putExtra("link", link), null);
        // Idling the main looper lets the receiver run and post its notification.
        shadowOf(Looper.getMainLooper()).idle();
        Notification n = shadowOf(manager).getAllNotifications().get(0);
        // The intent saved in the notification's PendingIntent is what a tap would send.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        HandleNotificationActivity handler = Robolectric.buildActivity(HandleNotificationActivity.class, tap).setup().get();
        // The handler finishes at once, after starting the next activity.
        assertTrue(handler.isFinishing());
        return shadowOf(handler).getNextStartedActivity();
    }

    /** Back at the root leaves the app: its MainActivity finishes and is destroyed. */
    private void leaveTheApp(MainActivity activity) {
        // Presses Back until the activity finishes, then runs the rest of its lifecycle, so no
        // MainActivity is left alive.
        while (!activity.isFinishing()) {
            activity.onBackPressed();
        }
        main.pause().stop().destroy();
    }

    /** Runs the splash page the intent starts, and the main screen it opens. */
    private MainActivity startFromSplash(Intent intent) {
        splash = Robolectric.buildActivity(SplashPageActivity.class, intent).setup();
        Intent next = waitFor("the splash page to start the main screen", () -> shadowOf(splash.get()).getNextStartedActivity());
        // The splash page is paused and stopped as the main screen takes over.
        splash.pause().stop();
        main = Robolectric.buildActivity(MainActivity.class, next).setup();
        // INIT_STATE means the main screen has not yet chosen its first state.
        waitFor("the main screen to open", () -> main.get().getStateStack().currState() != com.syrira.android.states.State.INIT_STATE);
        return main.get();
    }
}
