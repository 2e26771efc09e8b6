/*
 * Checks the article's share button in both modes. With IntentsClient on, the tap starts a system
 * chooser whose wrapped send intent must carry the post's title and short URL, compared with the
 * post's JSON fetched from the stub API. With it off, the pager scrolls to the in-app share page,
 * a Facebook post is made there, and the pager scrolls back to the article. Both tests open the
 * first card through openFirstArticle, and because the pager only scrolls while a frame is drawn,
 * the waits call draw on every poll.
 */
package com.syrira.android.presenter.fragment.screens;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.Session;
import com.syrira.android.AppTestBase;
import com.syrira.android.model.intents.IntentsClient;
import com.syrira.android.phoenix.R;
import com.syrira.android.presenter.activity.MainActivity;
import com.syrira.android.presenter.fragment.screens.ArticlePagerScreen.ArticlePageType;
import com.syrira.android.states.ArticleState;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Sharing from an article: the share tab with chooser sharing on and off. */
public class ArticleShareTest extends AppTestBase {

    @Before
    public void noFacebookSession() {
        // Clears any active Facebook session before each test, so sharing always begins with no
        // session.
        Session.setActiveSession(null);
    }

    @Test
    public void withChooserSharingTheShareTabOpensTheSystemChooser() throws Exception {
        MainActivity activity = launch();
        String id = openFirstArticle(activity);
        activity.findViewById(R.id.share_button_article).performClick();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share via", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The chooser carries the actual send intent as its EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        // The expected subject and text come from the post's own JSON on the stub server, fetched
        // by the id of the opened article.
        JSONObject post = new JSONObject(fetch("https://api.syrira.com/v1/posts/" + id + ".json"));
        assertEquals(post.getString("title"), send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(post.getString("short_url"), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void withoutChooserSharingTheSharePagePublishesAndTheArticleComesBack() {
        IntentsClient.setEnabled(false);
        MainActivity activity = launch();
        openFirstArticle(activity);
        ArticlePagerScreen screen = activity.getScreenHolder().getArticlePagerScreen();
        View pager = screen.getView().findViewById(R.id.article_pager);

        activity.findViewById(R.id.share_button_article).performClick();
        // The share page counts as shown once the pager's scroll offset equals the share page's
        // left edge and onScreen finds it.
        View share = waitFor("the share page", () -> {
            draw(activity);
            return pager.getScrollX() == share(screen).getLeft() ? onScreen(pager, R.id.social_share) : null;
        });
        // The Facebook button opens the field and share button used in the next two steps.
        share.findViewById(R.id.facebookButton).performClick();
        ((EditText) share.findViewById(R.id.facebookContent)).setText("Worth a read");
        share.findViewById(R.id.facebookShareButton).performClick();

        // A toast confirms the publish before the pager turns back.
        waitFor("the toast", () -> "Successfully shared to Facebook!".equals(ShadowToast.getTextOfLatestToast()));
        // After sharing, the pager scrolls back to the article scroll view's left edge and the
        // share page leaves the screen.
        waitFor("the article page", () -> {
            draw(activity);
            return pager.getScrollX() == screen.getView().findViewById(R.id.article_scroll).getLeft()
                    && onScreen(pager, R.id.social_share) == null;
        });
        assertEquals(ArticlePageType.ARTICLE, screen.getCurrentPage());
    }

    /** Taps the first card on screen and waits for its article; returns the post's id. */
    private String openFirstArticle(MainActivity activity) {
        View front = waitFor("a card", () -> onScreen(activity.findViewById(R.id.feed_pager), R.id.feed_front));
        String title = ((TextView) front.findViewById(R.id.title_text)).getText().toString();
        front.performClick();
        ArticlePagerScreen screen = activity.getScreenHolder().getArticlePagerScreen();
        // Loaded means the screen is resumed, the share button is enabled, and the tapped card's
        // title shows in the article.
        waitFor("the article", () -> screen.isResumed() && activity.findViewById(R.id.share_button_article).isEnabled()
                && visibleTexts(screen.getView(), R.id.title_text).contains(title));
        return ((ArticleState) activity.getStateStack().currState()).getPostId();
    }

    private static View share(ArticlePagerScreen screen) {
        return screen.getView().findViewById(R.id.social_share);
    }

    /** A frame on screen: drawing runs the pager's scrolling, as a phone's display does. */
    private static void draw(MainActivity activity) {
        View decor = activity.getWindow().getDecorView();
        // Drawing the decor into a throwaway bitmap the size of the window lets the pager advance
        // its scroll, which it does during drawing.
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
    }
}
