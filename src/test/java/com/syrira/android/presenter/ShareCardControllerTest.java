/*
 * Drives the share side of a feed card in MainActivity: it flips the first card, picks Facebook or
 * Twitter, and checks the toasts, the tweets StubServers received and the flip back to the front.
 * flipFirstCard stores the card's front and share views in the fields that every other helper and
 * step uses, so it must run first in each test. It finds the card's post by matching its title
 * against the Hot list fetched from the API. The Twitter test then reuses the same card for a
 * repeat and a blank tweet.
 */
package com.syrira.android.presenter;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.Session;
import com.syrira.android.AppTestBase;
import com.syrira.android.model.facebook.FacebookClient;
import com.syrira.android.phoenix.R;
import com.syrira.android.presenter.activity.MainActivity;
import com.syrira.android.util.helpers.NumUtil;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServers;

public class ShareCardControllerTest extends AppTestBase {

    private View front;
    private View share;

    @Before
    public void noFacebookSession() {
        // Clears the static active Facebook session, so sharing to Facebook has to sign in first.
        Session.setActiveSession(null);
    }

    @Test
    public void facebookFromTheShareSideSignsInFirstThenPublishesAndFlipsBack() throws Exception {
        JSONObject post = flipFirstCard(launch());
        JSONObject shares = post.getJSONObject("shares");
        // The share side shows the title, the excerpt and the two share counts formatted by
        // NumUtil, in that order.
        assertEquals(Arrays.asList(post.getString("title"), post.getJSONObject("content").getString("excerpt"),
                NumUtil.formatNum(shares.getInt("facebook")), NumUtil.formatNum(shares.getInt("twitter"))), visibleTexts(share));

        share.findViewById(R.id.facebookButton).performClick();
        assertEquals(View.VISIBLE, share.findViewById(R.id.facebook).getVisibility());
        ((EditText) share.findViewById(R.id.facebookContent)).setText("Worth a read");
        share.findViewById(R.id.facebookShareButton).performClick();

        waitFor("the toast", () -> "Successfully shared to Facebook!".equals(ShadowToast.getTextOfLatestToast()));
        waitForTheFront();
        // The sign-in happened as part of the share, so a linked user name is now set.
        assertEquals("Sam Reader", FacebookClient.getLinkedUserName());
    }

    @Test
    public void tweetFromTheShareSideSignsInThroughTheBrowserThenPublishesAndRefusesRepeatsAndBlanks() throws Exception {
        JSONObject post = flipFirstCard(launch());
        share.findViewById(R.id.twitterButton).performClick();
        String tweet = post.getString("title") + " " + post.getString("short_url");
        assertEquals(tweet, ((TextView) share.findViewById(R.id.twitterContent)).getText().toString());
        // The counter shows 140 minus the prefilled text's length; for example, a 60-character
        // title-plus-link shows 80.
        assertEquals(Integer.toString(140 - tweet.length()), ((TextView) share.findViewById(R.id.twitterCharacters)).getText());

        share.findViewById(R.id.twitterShareButton).performClick();
        signInThroughTheBrowser();
        waitFor("the toast", () -> "Successfully shared to Twitter!".equals(ShadowToast.getTextOfLatestToast()));
        // Exactly one tweet reached the server.
        assertEquals(Collections.singletonList(tweet), StubServers.tweets());
        waitForTheFront();

        // the same text again: Twitter's duplicate error (code 187)
        flipToTwitter();
        // The box still holds the same text, so the repeat ends in a toast rather than a second
        // tweet.
        share.findViewById(R.id.twitterShareButton).performClick();
        waitFor("the duplicate toast", () -> "You already shared this on Twitter!".equals(ShadowToast.getTextOfLatestToast()));
        waitForTheFront();

        // a blank tweet is never sent
        flipToTwitter();
        ((EditText) share.findViewById(R.id.twitterContent)).setText("");
        // An empty box leaves the full 140 characters.
        assertEquals("140", ((TextView) share.findViewById(R.id.twitterCharacters)).getText());
        share.findViewById(R.id.twitterShareButton).performClick();
        // This is checked right after the click, with no waiting, and the server's list stays at
        // the single tweet.
        assertEquals("Twitter error: Message cannot be blank!", ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.singletonList(tweet), StubServers.tweets());
    }

    /** Taps the share button of the first card on screen; returns its post as the news API serves it. */
    private JSONObject flipFirstCard(MainActivity activity) throws Exception {
        // The first visible feed_front inside the pager; its parent's social_share is the back of
        // the same card.
        front = waitFor("a card", () -> onScreen(activity.findViewById(R.id.feed_pager), R.id.feed_front));
        share = ((ViewGroup) front.getParent()).findViewById(R.id.social_share);
        front.findViewById(R.id.share_button).performClick();
        // The flip is done when the front is gone, the share side has turned to face the viewer,
        // and its texts are laid out.
        waitFor("the share side", () -> front.getVisibility() == View.GONE && share.getRotationY() == 0
                && !visibleTexts(share).isEmpty());
        String title = ((TextView) front.findViewById(R.id.title_text)).getText().toString();
        JSONArray hot = new JSONObject(fetch("https://api.syrira.com/v1/posts/tiers/?native=1")).getJSONArray("hot");
        // The loop has no upper bound: the card on screen must be in the fetched Hot list,
        // otherwise getJSONObject throws past the end and fails the test.
        for (int i = 0; ; i++) {
            if (hot.getJSONObject(i).getString("title").equals(title)) {
                return hot.getJSONObject(i);
            }
        }
    }

    /**
     * Flips the same card again and opens the Twitter form; it depends on front and share having
     * been set by flipFirstCard.
     */
    private void flipToTwitter() {
        front.findViewById(R.id.share_button).performClick();
        waitFor("the share side", () -> front.getVisibility() == View.GONE && share.getRotationY() == 0);
        share.findViewById(R.id.twitterButton).performClick();
    }

    /**
     * Back at the front means the share side is hidden, the front is unrotated, and its title is
     * among the visible texts.
     */
    private void waitForTheFront() {
        waitFor("the card's front", () -> share.getVisibility() == View.GONE && front.getRotationY() == 0
                && visibleTexts(front).contains(((TextView) front.findViewById(R.id.title_text)).getText().toString()));
    }
}
