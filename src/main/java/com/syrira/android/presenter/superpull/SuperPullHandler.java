/*
 * Connects the super-pull feature to the article's ScrollViewEx. The constructor builds views,
 * values, ArrowHandler and then ModeHandler, each reading fields set before it. startHandling
 * attaches the scroll listeners, and the static stopHandling detaches them from the scroll view
 * found by id. Each scroll change becomes a ScrollData, which centres the separator line, adjusts
 * the nav bar while inside the article and updates the arrow. The event then either compensates
 * for article growth during upward expansion or goes to ModeHandler; scroll stops go straight to
 * ModeHandler.
 */
package com.syrira.android.presenter.superpull;

import android.view.View;

import com.syrira.android.phoenix.R;
import com.syrira.android.presenter.fragment.pages.ArticlePage;
import com.syrira.android.presenter.mainact.ViewHolder;
import com.syrira.android.states.ArticleState;
import com.syrira.android.util.helpers.NumUtil;
import com.syrira.android.view.ScrollViewEx;

public class SuperPullHandler {
    public enum FakeView { FEED, ARTICLE }
    public enum Expansion { UPWARD, DOWNWARD }

    public final ArticlePage articlePage;
    public final ArticleState state;
    public final SuperPullViews views;
    public final SuperPullValues vals;
    public final ArrowHandler arrowHandler;
    public final ModeHandler modeHandler;

    /**
     * Article height from the previous scroll event; 0 before the first one.
     */
    private int lastArticleH;
    /**
     * Set through ModeHandler, whose constructor's reset makes it DOWNWARD.
     */
    private Expansion articleExpansion;

    public SuperPullHandler(ArticlePage articlePage, ArticleState state) {
        this.articlePage = articlePage;
        this.state = state;
        ViewHolder viewHolder = articlePage.getViewHolder();
        views = new SuperPullViews(this);
        vals = new SuperPullValues(articlePage.getResources(), viewHolder);
        arrowHandler = new ArrowHandler(this);
        modeHandler = new ModeHandler(this);
    }

    public static void stopHandling(ArticlePage articlePage) {
        ScrollViewEx scrollView = (ScrollViewEx) articlePage.findViewById(R.id.article_scroll);
        scrollView.setOnScrollChangedListener(null);
        scrollView.setOnScrollStoppedListener(null);
    }

    public void startHandling() {
        views.scroll.setOnScrollChangedListener(scrollChangedListener);
        views.scroll.setOnScrollStoppedListener(scrollStoppedListener);
    }

    public void setArticleExpansion(Expansion expansionType) {
        articleExpansion = expansionType;
    }

    public boolean isTransitioning() {
        return modeHandler.isTransitioning();
    }

    private void centerArticleLine(int articleH, int scrollY) {
        // Space left below the article's bottom: viewport 1000, articleH 3000, scrollY 2300 gives
        // 300, clamped to the teaser range, and the line is centred in it.
        int teaserH = vals.viewportH - (articleH - scrollY);
        teaserH = NumUtil.constrain(teaserH, vals.minTeaserH, vals.maxTeaserH);
        View line = views.lineContainer;
        int lineY = (teaserH - line.getHeight()) / 2;
        line.setTranslationY(lineY);
    }

    private final ScrollViewEx.OnScrollChangedListener scrollChangedListener =
            new ScrollViewEx.OnScrollChangedListener() {
        @Override
        public boolean onScrollChanged(ScrollViewEx scroll, int l, int t, int ol, int ot, boolean isFlinging) {
            int articleH = views.articleContainer.getHeight();
            ScrollData scrollData =
                    new ScrollData(SuperPullHandler.this, t, ot, articleH, isFlinging);
            centerArticleLine(articleH, t);

            // Below ARTICLE_END the page is still in the article, so the nav bar follows the
            // scroll there.
            if (!scrollData.beyond(ScrollData.ScrollPoint.ARTICLE_END)) // if we're in article, adjust navbar
                articlePage.adjustNavbar(t, ot);

            arrowHandler.onScroll(scrollData);
            // While expanding upward, a height change above the viewport would shift the content.
            // Moving scrollY by the same delta, e.g. 2500 + (3400 - 3000) = 2900, keeps it in
            // place. The limit is lifted so the new position is not clamped, and ModeHandler skips
            // this event.
            if (articleExpansion == Expansion.UPWARD && articleH != lastArticleH) {
                // keep screen position still: hack by disabling this listener
                scroll.removeScrollLimit();
                scroll.setOnScrollChangedListener(null);
                scroll.setScrollY(t + articleH - lastArticleH); // relative adjustment preserves overscroll amount
                scroll.setOnScrollChangedListener(this);
            } else
                modeHandler.onScrollChanged(scrollData);
            lastArticleH = articleH;

            return false;
        }
    };

    private final ScrollViewEx.OnScrollStoppedListener scrollStoppedListener =
            new ScrollViewEx.OnScrollStoppedListener() {
        @Override
        public void onScrollStopped(ScrollViewEx scroll, boolean wasFlung) {
            int articleH = views.articleContainer.getHeight();
            int scrollY = scroll.getScrollY();
            // A stopped scroll has no movement, so the current position serves as both scrollY and
            // prevScrollY.
            ScrollData scrollData = new ScrollData(SuperPullHandler.this, scrollY, scrollY, articleH, wasFlung);
            modeHandler.onScrollStopped(scrollData);
        }
    };
}
