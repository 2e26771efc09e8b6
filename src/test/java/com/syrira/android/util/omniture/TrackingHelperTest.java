/*
 * Walks MainActivity through four screens: a channel feed, an article from it, that article's
 * gallery, and a search. Each one should add an app state with the expected name and context data
 * to ADMS_Measurement. Before each step the test notes how many states were already tracked.
 * tracked() then waits for the first later state with the matching content_type, so states from
 * startup or earlier screens are ignored.
 */
package com.syrira.android.util.omniture;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.adobe.adms.measurement.ADMS_Measurement;
import com.adobe.adms.measurement.ADMS_Measurement.TrackedState;
import com.syrira.android.AppTestBase;
import com.syrira.android.phoenix.R;
import com.syrira.android.presenter.activity.GalleryActivity;
import com.syrira.android.presenter.activity.MainActivity;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class TrackingHelperTest extends AppTestBase {

    @Test
    public void feedArticleGalleryAndSearchViewsReachTheAnalytics() {
        // an article viewed in an earlier test would turn the feed's view into an article's
        TrackingHelper.setLastViewedPost(null);
        MainActivity a = launch();
        View screen = a.findViewById(R.id.fragment_container);

        // the Tech channel's feed, on the Hot tab
        int from = ADMS_Measurement.getTrackedStates().size();
        a.findViewById(R.id.syrira_menu_button).performClick();
        // Position 3 of the menu list is expected to be the Tech channel, and the feed reports its
        // hot tab through currentIndexColumn.
        shadowOf((ListView) a.findViewById(R.id.syrira_menu_list)).performItemClick(3);
        TrackedState feed = tracked(from, "Channel");
        assertEquals("Tech", feed.appState);
        assertEquals("Tech", feed.contextData.get("pageName"));
        assertEquals("hot", feed.contextData.get("currentIndexColumn"));

        // its first card's article, under the article's title and channel
        waitFor("Tech cards", () -> visibleTexts(screen, R.id.title_text).size() > 0);
        // The first visible card's title and channel are read before the click, so the article's
        // state can be matched against them.
        String title = visibleTexts(screen, R.id.title_text).get(0);
        String channel = visibleTexts(screen, R.id.channel_text).get(0);
        from = ADMS_Measurement.getTrackedStates().size();
        // waitFor returns the value its supplier finally gave, so the card view can be clicked as
        // soon as it exists.
        waitFor("a card", () -> a.<View>findViewById(R.id.feed_front)).performClick();
        TrackedState article = tracked(from, "Article");
        assertEquals(title, article.appState);
        assertEquals(channel, article.contextData.get("top_channel"));

        // the article's inline gallery, opened in the gallery screen
        waitFor("the gallery opener", () -> a.<View>findViewById(R.id.gallery_open_button)).performClick();
        String galleryTitle = ((TextView) a.findViewById(R.id.gallery_title)).getText().toString();
        // Robolectric does not launch started activities, so the test builds GalleryActivity from
        // the captured intent itself to make it track its view.
        Intent intent = shadowOf(a).getNextStartedActivity();
        from = ADMS_Measurement.getTrackedStates().size();
        Robolectric.buildActivity(GalleryActivity.class, intent).setup();
        TrackedState gallery = tracked(from, "Gallery");
        assertEquals(galleryTitle, gallery.appState);
        // The gallery state keeps the channel of the article it was opened from.
        assertEquals(channel, gallery.contextData.get("top_channel"));

        // a search from the search bar
        a.onBackPressed();
        from = ADMS_Measurement.getTrackedStates().size();
        EditText field = a.findViewById(R.id.searchbar_search_field);
        field.setText("The");
        // The field holds The but the page name shows the, so the query reaches tracking in lower
        // case.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TrackedState search = tracked(from, "Search");
        assertEquals("search", search.appState);
        assertEquals("Search Results For 'the'", search.contextData.get("pageName"));
    }

    /** The first app state tracked since from with the content type. */
    private static TrackedState tracked(int from, String contentType) {
        // The supplier returns null until a matching state appears, which keeps waitFor polling.
        // The subList from the saved count skips every state tracked before this step.
        return waitFor(contentType + " tracking", () -> {
            List<TrackedState> all = ADMS_Measurement.getTrackedStates();
            return all.subList(from, all.size()).stream()
                    .filter(s -> contentType.equals(s.contextData.get("content_type"))).findFirst().orElse(null);
        });
    }
}
