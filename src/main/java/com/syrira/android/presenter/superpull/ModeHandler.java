/*
 * Holds the current SuperPullMode and routes scroll-changed and scroll-stopped events to it. It
 * also gives modes a toolkit: scroll limits, fake view visibility, overlay fading and prompt
 * animation through PromptAnimator, nav bar locking, and opening light or super pull through the
 * state stack. The constructor reads handler.arrowHandler, so SuperPullHandler must build
 * ArrowHandler before this class. isTransitioning is set by onBeyondArticle and cleared by reset,
 * openLightPull and openSuperPull.
 */
package com.syrira.android.presenter.superpull;

import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;

import com.syrira.android.phoenix.R;
import com.syrira.android.presenter.fragment.pages.ArticlePage;
import com.syrira.android.presenter.mainact.StateStack;
import com.syrira.android.presenter.mainact.ViewHolder;
import com.syrira.android.view.ScrollViewEx;

public class ModeHandler {
    public enum ScrollLimit { PEEK, SUPER_PULL, NO_LIMIT }

    public final SuperPullHandler superPullHandler;
    public final ArrowHandler arrowHandler;
    public final SuperPullValues vals;
    public final SuperPullViews views;
    public final ArticlePage articlePage;
    public final ViewHolder viewHolder;

    private final PromptAnimator promptAnimator;

    /**
     * Null only while switchMode is running its exit and enter callbacks.
     */
    private SuperPullMode currMode;
    private boolean isTransitioning;

    public ModeHandler(SuperPullHandler handler) {
        superPullHandler = handler;
        arrowHandler = handler.arrowHandler;
        vals = handler.vals;
        views = handler.views;
        articlePage = handler.articlePage;
        viewHolder = articlePage.getViewHolder();
        promptAnimator = new PromptAnimator(this);
        currMode = SuperPullMode.NORMAL;
        reset();
    }

    public void switchMode(SuperPullMode newMode, ScrollData scrollData) {
        if (currMode == null || newMode == null)
            return;

        SuperPullMode oldMode = currMode;
        // With currMode null during onExit and onEnter, any scroll event delivered meanwhile is
        // ignored and a nested switchMode call returns immediately instead of interleaving
        // transitions.
        currMode = null;
        oldMode.onExit(this, scrollData, newMode);
        newMode.onEnter(this, scrollData, oldMode);
        Log.i("SuperPull", oldMode + " -> " + newMode);
        currMode = newMode;
    }

    public void onScrollChanged(ScrollData scrollData) {
        if (currMode != null)
            currMode.onScrollChanged(this, scrollData);
    }

    public void onScrollStopped(ScrollData scrollData) {
        if (currMode != null)
            currMode.onScrollStop(this, scrollData);
    }

    public boolean isTransitioning() {
        return isTransitioning;
    }

    /**
     * Returns every shared piece to its article state: arrow disengaged, downward expansion, nav
     * bar unlocked, prompt shade and line fully opaque.
     */
    public void reset() {
        isTransitioning = false;
        arrowHandler.resetArrowAngle();
        superPullHandler.setArticleExpansion(SuperPullHandler.Expansion.DOWNWARD);
        viewHolder.setNavBarLocked(false);
        views.promptShade.setAlpha(1);
        views.lineContainer.setAlpha(1);
    }

    /**
     * UPWARD expansion makes SuperPullHandler offset the scroll position whenever the article
     * height changes, keeping the screen still.
     */
    public void onBeyondArticle() {
        isTransitioning = true;
        superPullHandler.setArticleExpansion(SuperPullHandler.Expansion.UPWARD);
        viewHolder.setNavBarLocked(true);
    }

    public boolean nextSummaryAvailable() {
        return superPullHandler.state.getNextSummaryOnList() != null;
    }

    /**
     * Caps how far the scroll view can go for the current mode; NO_LIMIT lifts the cap.
     */
    public void setScrollLimit(ScrollData scrollData, ScrollLimit limit) {
        ScrollViewEx scroll = scrollData.scrollView();
        switch (limit) {
            case PEEK:
                int peekPt = scrollData.getPoint(ScrollData.ScrollPoint.PEEK);
                scroll.setScrollLimit(peekPt);
                break;
            case SUPER_PULL:
                int superPullPt = scrollData.getPoint(ScrollData.ScrollPoint.SUPER_PULL);
                // One pixel past the point, because ScrollData.beyond needs scrollY strictly
                // greater than the point to count SUPER_PULL as passed.
                scroll.setScrollLimit(superPullPt + 1);
                break;
            case NO_LIMIT:
                scroll.removeScrollLimit();
                break;
        }
    }

    /**
     * Shows exactly one of the two fake containers and hides the other; the default branch leaves
     * both untouched.
     */
    public void setFakeView(SuperPullHandler.FakeView fakeView) {
        int feedVis, articleVis;
        switch (fakeView) {
            case FEED:
                feedVis = View.VISIBLE;
                articleVis = View.INVISIBLE;
                break;
            case ARTICLE:
                feedVis = View.INVISIBLE;
                articleVis = View.VISIBLE;
                break;
            default:
                return;
        }

        articlePage.findViewById(R.id.fake_feed_container).setVisibility(feedVis);
        articlePage.findViewById(R.id.fake_article_container).setVisibility(articleVis);
    }

    /**
     * Alpha is animated to 0 without being restored here; reset sets both views back to 1.
     */
    public void fadeOutOverlay(int duration) {
        View shade = views.promptShade;
        View line = views.lineContainer;
        shade.animate().alpha(0).setDuration(duration);
        line.animate().alpha(0).setDuration(duration);
    }

    public void updateTabTranslation(ScrollData scrollData) {
        promptAnimator.onScrollChanged(scrollData);
    }

    public void animateOverlay(PromptAnimator.AnimMode mode, Runnable endAction) {
        promptAnimator.animateOverlay(mode, endAction);
    }

    /**
     * Hands the picture currently shown in the prompt to the article page before the state stack
     * switches.
     */
    public void openLightPull() {
        isTransitioning = false;
        Drawable preloadedPic = views.nextArticlePic.getDrawable();
        articlePage.preloadPic(preloadedPic);
        getStateStack().openLightPull();
    }

    public void openSuperPull() {
        isTransitioning = false;
        getStateStack().openSuperPull();
    }

    private StateStack getStateStack() {
        return superPullHandler.articlePage.getStateStack();
    }
}
