/*
 * Walks the profile menu: its six rows, the info pages for three of them, the Notifications and
 * Networks screens, and the support email. openMenu taps the button, waits for the menu and checks
 * that MenuState.PROFILE is current. pick taps a row by position and waits for the menu to slide
 * away. Positions follow the row order asserted first.
 */
package com.syrira.android.presenter.mainact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.text.Html;
import android.view.View;
import android.widget.ListView;

import com.syrira.android.AppTestBase;
import com.syrira.android.phoenix.R;
import com.syrira.android.presenter.activity.MainActivity;
import com.syrira.android.presenter.fragment.screens.InfoPageScreen;
import com.syrira.android.presenter.fragment.screens.NotificationsScreen;
import com.syrira.android.presenter.fragment.screens.SharingScreen;
import com.syrira.android.states.FeedState;

import java.util.Arrays;

import org.junit.Test;

public class ProfileMenuTest extends AppTestBase {

    @Test
    public void profileMenuOpensItsPagesAndTheSupportMail() throws Exception {
        MainActivity a = launch();
        ListView list = a.findViewById(R.id.profile_menu_list);

        openMenu(a);
        assertEquals(Arrays.asList("Manage Notifications", "Manage Networks", "Privacy", "Terms of Use", "Support",
                "About Newsdesk"), visibleTexts(list));

        // Privacy, Terms, About: their page with their text, the menu gone; Back returns to the feed
        int[][] pages = {{2, R.string.text_privacy}, {3, R.string.text_terms}, {5, R.string.text_about}};
        for (int[] page : pages) {
            pick(a, page[0]);
            assertTrue(a.getScreenHolder().currentScreen() instanceof InfoPageScreen);
            // The page's only visible text must be the HTML resource as Html.fromHtml renders it,
            // trimmed.
            assertEquals(Arrays.asList(Html.fromHtml(a.getString(page[1])).toString().trim()),
                    visibleTexts(a.findViewById(R.id.fragment_container)));
            a.onBackPressed();
            assertTrue(a.getStateStack().currState() instanceof FeedState);
            // Each pick closes the menu, so it is opened again before the next row.
            openMenu(a);
        }
        pick(a, 0);
        assertTrue(a.getScreenHolder().currentScreen() instanceof NotificationsScreen);
        a.onBackPressed();
        openMenu(a);
        pick(a, 1);
        assertTrue(a.getScreenHolder().currentScreen() instanceof SharingScreen);
        a.onBackPressed();

        // Support: an email chooser to the support address, version in the subject, device in the body
        openMenu(a);
        // Nothing has been started yet, so the next started activity after the tap must be the one
        // from Support.
        assertNull(shadowOf(a).getNextStartedActivity());
        // Support is tapped directly, without pick, because the test reads the started intent
        // instead of waiting for the menu to close.
        shadowOf(list).performItemClick(4);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The mail intent travels inside the chooser as its EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getScheme());
        assertEquals("androidapp@newsdesk.example", mail.getData().getSchemeSpecificPart());
        // The version comes from the package info, so the subject and body checks follow whatever
        // version the build has.
        String version = a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionName;
        assertEquals("Feedback: Newsdesk Android App [" + version + "]", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.contains("App Version:[" + version + "]") && body.contains("Device:[" + Build.DEVICE + "]")
                && body.contains("Model:[" + Build.MANUFACTURER + " " + Build.MODEL + "]")
                && body.contains("OS:[Android Version " + Build.VERSION.RELEASE + "]"));
    }

    private void openMenu(MainActivity a) {
        a.findViewById(R.id.profile_menu_button).performClick();
        waitFor("the profile menu", () -> a.findViewById(R.id.profile_menu).getVisibility() == View.VISIBLE);
        assertSame(com.syrira.android.states.MenuState.PROFILE, a.getStateStack().currState());
    }

    /** Taps the menu's row at the position and waits for the menu to slide away. */
    private void pick(MainActivity a, int position) {
        shadowOf((ListView) a.findViewById(R.id.profile_menu_list)).performItemClick(position);
        waitFor("the menu to close", () -> a.findViewById(R.id.profile_menu).getVisibility() == View.GONE);
    }
}
