/*
 * Calls MashConstants.handleLink from a bare Activity and reads which VIEW intents it started.
 * Site paths and scheme-less hosts should open through the system, while file links, unknown
 * schemes, empty strings and null should start nothing.
 */
package com.syrira.android.util.constants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MashConstantsTest {

    @Test
    public void awayFromTheMainScreenLinksGoToTheSystemAndLocalFilesNowhere() {
        Activity c = Robolectric.buildActivity(Activity.class).setup().get();
        // a site article with no state stack to open it in; a path is on the site
        MashConstants.handleLink(c, "/2013/08/07/battery-from-recycled-glass/");
        // A leading slash resolves against the news site's host, and a bare host gets the http
        // scheme added.
        assertView("http://newssite.example/2013/08/07/battery-from-recycled-glass/", shadowOf(c).getNextStartedActivity());
        MashConstants.handleLink(c, "www.example.org/maps");
        assertView("http://www.example.org/maps", shadowOf(c).getNextStartedActivity());

        MashConstants.handleLink(c, "file:///sdcard/page.html");
        MashConstants.handleLink(c, "ready:now");
        MashConstants.handleLink(c, "");
        MashConstants.handleLink(c, null);
        // Each getNextStartedActivity call takes one started intent off the queue, so a single
        // null here means none of the four links started anything.
        assertNull(shadowOf(c).getNextStartedActivity());
    }

    private static void assertView(String url, Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }
}
