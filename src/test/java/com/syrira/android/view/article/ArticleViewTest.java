/*
 * Builds an ArticleView from a fetched post whose content is replaced by hand-written HTML, then
 * checks the child views it makes. It expects one view per processed item, one TextView per run of
 * plain text, and trailing gallery views for post galleries the HTML did not place. A second
 * setArticle with shorter content checks that the first TextView object is reused and that the
 * child list shrinks to match.
 */
package com.syrira.android.view.article;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.syrira.android.AppTestBase;
import com.syrira.android.model.pojo.Post;
import com.syrira.android.phoenix.R;
import com.syrira.android.util.ArticleProcessor;
import com.syrira.android.util.PostParser;
import com.syrira.android.view.NextUpItemView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Builds from the content of a post that the stand-in serves with galleries 101 and 102. */
public class ArticleViewTest extends AppTestBase {

    @Test
    public void buildsOneViewPerItemAndPerRunOfTextThenReusesThem() throws Exception {
        Activity c = Robolectric.buildActivity(Activity.class).setup().get();
        Post post = PostParser.parsePost(fetch("https://api.syrira.com/v1/posts/2013/08/08/open-map-project-million-editors.json"));
        // Each %s fills both the story id's day and, through %<s, the link text, so story n reads
        // Story n.
        String story = "<div class=\"viral-video-preview\"><a href=\"/x/\"><img src=\"http://news.example/pics/16x9/111111.png\"/></a>"
                + "<a href=\"/x/\" data-syrira-story-id=\"2013/08/0%s\">Story %<s</a></div>";
        // The script between the two paragraphs is dropped, so both paragraphs land in one text
        // run. The newline inside the blockquote separates its two paragraphs.
        post.setContentHtml("<p>One <a href=\"/about/\">about</a></p><script>var x;</script><p>Two</p>"
                + "<figure class=\"image\"><img src=\"http://news.example/pics/16x9/000000.png\"/>"
                + "<figcaption><span class=\"image-caption\">Cap</span></figcaption></figure>"
                + "<blockquote><p>Q1</p>\n<p>Q2</p></blockquote>"
                + "<div class=\"content-gallery\" data-id=\"101\"></div>"
                + "<iframe src=\"http://news.example/static/embed-map.html\"></iframe>"
                + "<div class=\"viral-next-up\">" + String.format(story, 1) + String.format(story, 2) + String.format(story, 3) + "</div>");
        ArticleView view = new ArticleView(c);
        view.setArticle(ArticleProcessor.process(post), c, post);

        // Seven children come from this markup: the two paragraphs share one TextView, and the
        // trailing GalleryView is gallery 102, which is not from the HTML.
        assertEquals(Arrays.asList("TextView", "FigureView", "BlockquoteView", "GalleryView", "WebViewEx", "NextUpView", "GalleryView"),
                kinds(view));
        TextView text = (TextView) view.getChildAt(0);
        Spanned spanned = (Spanned) text.getText();
        // Paragraphs are joined by a blank line, and the link keeps only its text.
        assertEquals("One about\n\nTwo", spanned.toString());
        assertEquals(1, spanned.getSpans(0, spanned.length(), ClickableSpan.class).length);
        // The single ClickableSpan is not a URLSpan, so the relative href is not kept as a plain
        // URL span.
        assertEquals(0, spanned.getSpans(0, spanned.length(), URLSpan.class).length);

        View figure = view.getChildAt(1);
        assertEquals("Cap", ((TextView) figure.findViewById(R.id.caption_text)).getText().toString());
        // The figure has no credit element, so its credit text is hidden.
        assertEquals(View.GONE, figure.findViewById(R.id.credit_text).getVisibility());
        assertEquals(2, ((ViewGroup) view.getChildAt(2)).getChildCount());
        assertEquals("The mapping weekend", ((TextView) view.getChildAt(3).findViewById(R.id.gallery_title)).getText().toString());
        // The frame's HTML is loaded with only the scheme and host of its src as the base URL,
        // without the path.
        assertEquals("http://news.example", shadowOf((WebView) view.getChildAt(4)).getLastLoadDataWithBaseURL().baseUrl);
        ViewGroup nextUp = (ViewGroup) view.getChildAt(5);
        List<String> stories = new ArrayList<String>();
        // Child 0 is skipped; the story items follow it.
        for (int i = 1; i < nextUp.getChildCount(); i++) {
            stories.add(((TextView) ((NextUpItemView) nextUp.getChildAt(i)).findViewById(R.id.next_up_link_text)).getText().toString());
        }
        assertEquals(Arrays.asList("Story 1", "Story 2", "Story 3"), stories);
        // the gallery the text never placed comes last
        assertEquals("Maps through the years", ((TextView) view.getChildAt(6).findViewById(R.id.gallery_title)).getText().toString());

        post.setContentHtml("<p>Only text</p><div class=\"content-gallery\" data-id=\"102\"></div>");
        view.setArticle(ArticleProcessor.process(post), c, post);
        assertEquals(Arrays.asList("TextView", "GalleryView", "GalleryView"), kinds(view));
        // The same object comes back, so setArticle reuses the existing TextView and only replaces
        // its text.
        assertSame(text, view.getChildAt(0));
        assertEquals("Only text", text.getText().toString());
        // Now that 102 is placed in the HTML, 101 is the gallery appended at the end.
        assertEquals("The mapping weekend", ((TextView) view.getChildAt(2).findViewById(R.id.gallery_title)).getText().toString());
    }

    private static List<String> kinds(ViewGroup v) {
        List<String> kinds = new ArrayList<String>();
        for (int i = 0; i < v.getChildCount(); i++) {
            kinds.add(v.getChildAt(i).getClass().getSimpleName());
        }
        return kinds;
    }
}
