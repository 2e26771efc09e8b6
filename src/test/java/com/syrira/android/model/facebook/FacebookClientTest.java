/*
 * Drives FacebookClient through activity lifecycle calls and records every listener callback as a
 * string in heard, so each test compares the exact sequence of logins and publishes. Clients are
 * always built through started, which attaches the recorder before onStart. recreated imitates an
 * activity restart: it saves the old client into a Bundle, stops it, and starts a new client from
 * that Bundle. The static active session is cleared before each test, and the main looper is run
 * by hand so that pending session work completes at chosen points.
 */
package com.syrira.android.model.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.FacebookRequestError;
import com.facebook.Session;
import com.syrira.android.AppTestBase;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class FacebookClientTest extends AppTestBase {

    /**
     * Callbacks in arrival order; the tests assert the whole list, so a second publish, an error
     * or a logout appears as an extra entry.
     */
    private final List<String> heard = new ArrayList<String>();

    private final FacebookListener recorder = new FacebookListener() {
        @Override public void onFacebookLogout() { heard.add("logout"); }
        @Override public void onFacebookLogin(String name) { heard.add("login " + name); }
        @Override public void onFacebookPublish(String postId) { heard.add("publish"); }
        // Exceptions and errors are recorded with their text, so a failing list comparison shows
        // what went wrong.
        @Override public void onFacebookException(Throwable exception) { heard.add("exception " + exception); }
        @Override public void onFacebookError(FacebookRequestError error) { heard.add("error " + error.getErrorMessage()); }
    };

    @Before
    public void noSession() {
        // The active session is static, so clearing it makes each test start with no login.
        Session.setActiveSession(null);
    }

    @Test
    public void aPostWaitingForLoginThenForThePublishPermissionIsPublishedOnceByRecreatedActivities() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Runs the activity's queued main-thread work before any client exists.
        shadowOf(Looper.getMainLooper()).idle();
        FacebookPost post = new FacebookPost();
        post.setName("Open-source map project passes one million editors");
        post.setLink("http://newssite.example/2013/08/08/open-map-project-million-editors/");
        post.setMessage("Worth a read");

        // With no open session the publish has to wait for login, and the test expects the post to
        // survive both recreations.
        FacebookClient first = started(new FacebookClient(activity, null));
        first.publish(post);
        // the activity is recreated while the login is pending
        FacebookClient second = recreated(first, activity);
        // Only one task runs, not an idle, so later queued work is still pending when the activity
        // is recreated again.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue(Session.getActiveSession().isOpened());
        // and again while the publish permission is being asked for
        FacebookClient third = recreated(second, activity);
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one publish: neither recreated client may publish the post a second time.
        assertEquals(Arrays.asList("login Sam Reader", "publish"), heard);
        assertTrue(Session.getActiveSession().getPermissions().contains("publish_actions"));
        assertTrue(FacebookClient.isLinked());
        third.onStop();
    }

    @Test
    public void aPostWhosePermissionIsDeclinedOnceIsPublishedWhenTheNextRequestGrantsIt() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FacebookClient client = started(new FacebookClient(activity, null));
        client.login();
        shadowOf(Looper.getMainLooper()).idle();
        FacebookPost post = new FacebookPost();
        post.setName("Open-source map project passes one million editors");

        client.publish(post);
        // the user declines the publish permission this time
        Field granted = Session.class.getDeclaredField("permissions");
        granted.setAccessible(true);
        ((List<?>) granted.get(Session.getActiveSession())).remove("publish_actions");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("login Sam Reader", "publish"), heard);
        client.onStop();
    }

    /**
     * The recorder is set before onStart so that nothing the client delivers from onStart onward
     * is missed.
     */
    private FacebookClient started(FacebookClient client) {
        client.setFacebookListener(recorder);
        client.onStart();
        return client;
    }

    /**
     * State is saved before onStop, and the new client is built on the same Activity object,
     * because only the client is recreated here.
     */
    private FacebookClient recreated(FacebookClient old, Activity activity) {
        Bundle saved = new Bundle();
        old.onSaveInstanceState(saved);
        old.onStop();
        return started(new FacebookClient(activity, saved));
    }
}
