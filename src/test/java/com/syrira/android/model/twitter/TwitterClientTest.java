/*
 * Checks that a tweet requested before sign-in is published exactly once when the client is
 * recreated during the browser sign-in, and that later logins publish nothing more. The recorder
 * keeps the sign-in page URI apart and writes every other callback into heard. Callbacks may
 * arrive on threads other than the test's, which is why heard is a synchronized list and
 * signInPage is volatile.
 */
package com.syrira.android.model.twitter;

import static org.junit.Assert.assertEquals;

import android.net.Uri;
import android.os.Bundle;

import com.syrira.android.AppTestBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import stubs.server.StubServers;
import twitter4j.Status;

public class TwitterClientTest extends AppTestBase {

    private final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
    private volatile Uri signInPage;

    private final TwitterListener recorder = new TwitterListener() {
        @Override public void onTwitterRequestLogin(Uri uri) { signInPage = uri; }
        @Override public void onTwitterReceiveLogin(Uri uri) { heard.add("callback " + uri); }
        @Override public void onTwitterLogin(String name) { heard.add("login " + name); }
        @Override public void onTwitterLogout() { heard.add("logout"); }
        @Override public void onTwitterPublish(Status status) { heard.add("publish " + status.getText()); }
        @Override public void onTwitterError(Throwable e) { heard.add("error " + e); }
    };

    @Test
    public void aTweetWaitingForSignInIsPublishedOnceByTheRecreatedClientThatCompletesIt() throws Exception {
        TwitterClient first = new TwitterClient(null);
        first.setTwitterListener(recorder);
        first.publish("Worth a read");
        // Publishing without a sign-in makes the client hand the listener a sign-in page, and
        // waitFor returns that URI once it is set.
        Uri page = waitFor("the sign-in page", () -> signInPage);

        // the activity is recreated while the browser shows the sign-in page
        Bundle saved = new Bundle();
        first.onSaveInstanceState(saved);
        TwitterClient second = new TwitterClient(saved);
        second.setTwitterListener(recorder);
        // The second client, rebuilt from the saved Bundle, finishes the sign-in that the first
        // client started.
        second.completeLogin(redirectOf(page));
        // Two entries: the login and a single publish; the exact list also shows that no callback
        // entry was recorded.
        waitFor("the tweet", () -> heard.size() == 2);
        assertEquals(Arrays.asList("login syrira_reader", "publish Worth a read"), heard);

        // a later login (already linked) publishes nothing more; the tasks run in turn, so a
        // republished tweet would show before the next one
        second.login();
        waitFor("the login", () -> heard.size() == 3);
        second.publish("Another story");
        // The condition is at least four, not exactly four, so that a republished tweet arriving
        // late would still fail the equality check below.
        waitFor("the next tweet", () -> heard.size() >= 4);
        assertEquals(Arrays.asList("login syrira_reader", "publish Worth a read", "login syrira_reader",
                "publish Another story"), heard);
        // The tweets StubServers received confirm the same order on the wire.
        assertEquals(Arrays.asList("Worth a read", "Another story"), StubServers.tweets());
    }
}
