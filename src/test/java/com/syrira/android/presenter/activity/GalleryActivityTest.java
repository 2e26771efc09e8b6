/*
 * One long scenario: from a Hot card into its article, both gallery openers start GalleryActivity,
 * and the gallery is then run in Robolectric. It checks paging, a GIF and a video shown in
 * WebViews, caption expansion, photo credits, and Back handling across a recreation. Each step
 * reuses views or state from the one before, so the order of the steps matters. Entry pages are
 * read through getEntryFragment inside waitFor, because a page's view exists only once the pager
 * has built it.
 */
package com.syrira.android.presenter.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrira.android.AppTestBase;
import com.syrira.android.model.pojo.GalleryInfo;
import com.syrira.android.phoenix.R;
import com.syrira.android.view.article.ArticleView;
import com.syrira.android.view.article.GalleryView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class GalleryActivityTest extends AppTestBase {

    @Test
    public void openersStartTheGalleryWhichPagesExpandsCreditsAndGoesBack() {
        MainActivity a = launch();
        waitFor("the Hot cards", () -> cardFront(a.findViewById(R.id.feed_pager),
                "Open-source map project passes one million editors")).performClick();
        // More than five children are needed because the inline gallery is child 5 and the
        // attached one is the last child.
        ArticleView body = waitFor("the article", () -> {
            ArticleView av = a.findViewById(R.id.article_view);
            return av != null && av.getChildCount() > 5 ? av : null;
        });
        // the article's own gallery comes last, after the inline one
        View inline = body.getChildAt(5);
        View attached = body.getChildAt(body.getChildCount() - 1);
        assertTrue(inline instanceof GalleryView && attached instanceof GalleryView);

        // The first opener's intent is checked by its gallery title; the second is checked only by
        // its target, and that one is launched below.
        attached.findViewById(R.id.gallery_open_button).performClick();
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals("Maps through the years", ((GalleryInfo) started.getSerializableExtra(GalleryActivity.KEY_GALLERY_INFO)).getTitle());
        inline.findViewById(R.id.gallery_thumbnail).performClick();
        started = shadowOf(a).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), started.getComponent().getClassName());

        // The intent from the inline gallery's thumbnail starts the gallery under test.
        ActivityController<GalleryActivity> gallery = Robolectric.buildActivity(GalleryActivity.class, started).setup();
        GalleryActivity g = gallery.get();
        ViewPager pager = g.findViewById(R.id.gallery_pager);
        // Five entries: index 2 is the GIF and index 4 the video checked below.
        assertEquals(5, pager.getAdapter().getCount());
        View first = g.getEntryFragment(0).getView();
        // Title, caption, credit and the expand button's text, in layout order.
        assertEquals(Arrays.asList("Morning briefing", "Team leaders hand out the areas to map.", "Photo: @mapper_jo", "More"),
                visibleTexts(first));
        waitFor("the picture", () -> ((ImageView) first.findViewById(R.id.gallery_entry_pic)).getDrawable() != null);

        // the GIF plays in a WebView
        pager.setCurrentItem(2);
        View gif = waitFor("the GIF's page", () -> g.getEntryFragment(2).getView());
        assertEquals("A pin drops", ((TextView) gif.findViewById(R.id.gallery_entry_title)).getText().toString());
        WebView web = gif.findViewById(R.id.gallery_entry_webview);
        assertEquals(View.VISIBLE, web.getVisibility());
        // The GIF is loaded as HTML data containing an img tag, read back through the WebView's
        // shadow.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<img src=\"http://news.example/static/pin-drop.gif\""));

        View expand = gif.findViewById(R.id.gallery_entry_expand_button);
        TextView caption = gif.findViewById(R.id.gallery_entry_text);
        expand.performClick();
        assertEquals(View.GONE, expand.getVisibility());
        // Expanding removes the line limit and hides the button; folding it with Back restores a
        // single line.
        assertEquals(Integer.MAX_VALUE, caption.getMaxLines());

        gif.findViewById(R.id.gallery_credit_text).performClick();
        Intent credit = shadowOf(g).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, credit.getAction());
        // Tapping the credit opens its link through a view intent.
        assertEquals("http://instagram.com/pinworks/", credit.getDataString());

        // the video two pages on plays its whole id, with both player parameters
        View video = waitFor("the video's page", () -> g.getEntryFragment(4).getView());
        WebView player = video.findViewById(R.id.gallery_entry_webview);
        // The closing quote in the match shows that the id is not cut short and that both
        // parameters are present.
        assertTrue(shadowOf(player).getLastLoadDataWithBaseURL().data.contains("youtube.com/embed/map-week_2013?rel=0&showinfo=0\""));

        // the gallery is made anew (the phone turns) with the caption open; Back folds it first, then closes the gallery
        GalleryActivity turned = gallery.recreate().get();
        assertEquals(2, ((ViewPager) turned.findViewById(R.id.gallery_pager)).getCurrentItem());
        View back = turned.findViewById(R.id.gallery_entry_back_button);
        // The first Back only folds the caption, shown by the button returning and the single
        // line; the second Back finishes the activity.
        back.performClick();
        assertFalse(turned.isFinishing());
        View shown = turned.getEntryFragment(2).getView();
        assertEquals(View.VISIBLE, shown.findViewById(R.id.gallery_entry_expand_button).getVisibility());
        assertEquals(1, ((TextView) shown.findViewById(R.id.gallery_entry_text)).getMaxLines());
        back.performClick();
        assertTrue(turned.isFinishing());
    }
}
