/*
 * Tests Manage Networks: the switch for sharing through other apps and the Facebook and Twitter
 * rows below it. When chooser sharing is on (IntentsClient.isEnabled), the network rows are
 * hidden. Once it is off, each row's switch links or unlinks that network's account. Rows are
 * checked by their exact list of visible texts and by the resource their icon was loaded from. The
 * Twitter test also shares from a feed card, which signs in again after the account was unlinked.
 */
package com.syrira.android.presenter.fragment.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Switch;

import com.facebook.Session;
import com.syrira.android.AppTestBase;
import com.syrira.android.model.intents.IntentsClient;
import com.syrira.android.phoenix.R;
import com.syrira.android.presenter.activity.MainActivity;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServers;

/** Manage Networks, on a phone-sized screen (as the start command's), where all its rows fit. */
@Config(qualifiers = "w360dp-h720dp")
public class SharingScreenTest extends AppTestBase {

    @Before
    public void noFacebookSession() {
        // Clearing the active Facebook session keeps a session opened in one test from showing the
        // Facebook row as linked in the next.
        Session.setActiveSession(null);
    }

    @Test
    public void chooserSharingHidesTheNetworkRowsUntilSwitchedOffAndStaysOffAfterARestart() {
        MainActivity activity = launch();
        // The screen is opened, left with Back and opened again, so the checks below cover a
        // reopened screen.
        openManageNetworks(activity);
        activity.onBackPressed();
        View screen = openManageNetworks(activity);
        Switch chooser = switchIn(screen.findViewById(R.id.intents));
        assertTrue(chooser.isChecked());
        assertTrue(IntentsClient.isEnabled());
        // INVISIBLE, not GONE: the rows keep their space while chooser sharing is on.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.facebook).getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.twitter).getVisibility());

        // Turning chooser sharing off is what makes both network rows show.
        chooser.performClick();
        View facebook = screen.findViewById(R.id.facebook);
        View twitter = screen.findViewById(R.id.twitter);
        waitFor("the Facebook row", () -> texts(facebook, "Facebook", "Not linked"));
        waitFor("the Twitter row", () -> texts(twitter, "Twitter", "Not linked"));
        assertEquals(R.drawable.ic_menu_facebook, iconOf(facebook));
        assertEquals(R.drawable.ic_menu_twitter, iconOf(twitter));

        // After the activity is destroyed and launched again, the chooser switch must still be
        // off, so its state outlives the activity.
        main.pause().stop().destroy();
        View again = openManageNetworks(launch());
        assertFalse(switchIn(again.findViewById(R.id.intents)).isChecked());
        waitFor("the rows after a restart", () -> texts(again.findViewById(R.id.twitter), "Twitter", "Not linked"));
    }

    @Test
    public void facebookSwitchLinksTheAccountAndUnlinksIt() {
        // Chooser sharing is switched off before launch so the network rows are visible from the
        // start.
        IntentsClient.setEnabled(false);
        View row = openManageNetworks(launch()).findViewById(R.id.facebook);
        waitFor("the row", () -> texts(row, "Facebook", "Not linked"));

        switchIn(row).performClick();
        waitFor("the linked account", () -> texts(row, "Facebook", "Linked", "Sam Reader"));
        assertTrue(switchIn(row).isChecked());

        switchIn(row).performClick();
        waitFor("the unlinked row", () -> texts(row, "Facebook", "Not linked"));
        assertFalse(switchIn(row).isChecked());
        // Unlinking must also close the active Facebook session, not just change the row.
        assertFalse(Session.getActiveSession().isOpened());
    }

    @Test
    public void twitterSwitchSignsInThroughTheBrowserAndUnlinksAfterWhichACardsTweetSignsInAgain() throws Exception {
        IntentsClient.setEnabled(false);
        MainActivity activity = launch();
        View row = openManageNetworks(activity).findViewById(R.id.twitter);
        waitFor("the row", () -> texts(row, "Twitter", "Not linked"));

        switchIn(row).performClick();
        signInThroughTheBrowser();
        waitFor("the linked account", () -> texts(row, "Twitter", "Linked", "syrira_reader"));
        assertTrue(switchIn(row).isChecked());
        // No toast at all is expected from linking through the row.
        assertNull(ShadowToast.getTextOfLatestToast());

        switchIn(row).performClick();
        waitFor("the unlinked row", () -> texts(row, "Twitter", "Not linked"));
        assertFalse(switchIn(row).isChecked());

        activity.onBackPressed();
        // Back leaves the screen. The test then waits for the card that onScreen finds in the feed
        // pager.
        View front = waitFor("a card", () -> onScreen(activity.findViewById(R.id.feed_pager), R.id.feed_front));
        // The share side is a sibling of the card's front within the same parent.
        View share = ((ViewGroup) front.getParent()).findViewById(R.id.social_share);
        front.findViewById(R.id.share_button).performClick();
        // A rotationY of 0 with visible text means the flip to the share side has finished.
        waitFor("the share side", () -> share.getRotationY() == 0 && !visibleTexts(share).isEmpty());
        share.findViewById(R.id.twitterButton).performClick();
        // The account was unlinked above, so sharing the tweet has to go through the browser
        // sign-in again.
        share.findViewById(R.id.twitterShareButton).performClick();
        signInThroughTheBrowser();
        waitFor("the toast", () -> "Successfully shared to Twitter!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, StubServers.tweets().size());
    }

    /** Taps Manage Networks in the profile menu and returns the screen once it shows. */
    private View openManageNetworks(MainActivity activity) {
        pickFromProfileMenu(activity, "Manage Networks");
        SharingScreen screen = activity.getScreenHolder().getSharingScreen();
        // Both conditions are needed: the fragment must be resumed and its chooser label already
        // visible.
        waitFor("Manage Networks", () -> screen.isResumed() && visibleTexts(screen.getView()).contains("Share with other apps"));
        return screen.getView();
    }

    private static boolean texts(View row, String... expected) {
        List<String> shown = visibleTexts(row);
        // The comparison is ordered and exact, so an extra, missing or reordered visible text
        // makes the row not match.
        return shown.equals(Arrays.asList(expected));
    }

    private static Switch switchIn(View row) {
        return (Switch) row.findViewById(R.id.networkSwitch);
    }

    private static int iconOf(View row) {
        // getCreatedFromResId returns the drawable resource that the icon was loaded from.
        return shadowOf(((ImageView) row.findViewById(R.id.networkIcon)).getDrawable()).getCreatedFromResId();
    }
}
