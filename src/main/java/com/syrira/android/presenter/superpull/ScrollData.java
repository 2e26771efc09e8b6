/*
 * Immutable snapshot of one scroll event, with the scroll positions of the super-pull thresholds
 * derived from it. The points are chained: ARTICLE_END is the scrollY at which the article's
 * bottom meets the viewport's bottom, and each later point adds threshold heights to an earlier
 * one. For example, articleH 3000 and viewportH 1000 give ARTICLE_END 2000, and PEEK is 2000 +
 * peekH.
 */
package com.syrira.android.presenter.superpull;

import com.syrira.android.view.ScrollViewEx;

public class ScrollData {
    public enum ScrollPoint { ARTICLE_END, PEEK, LIGHT_PULL, SUPER_PULL }

    public final SuperPullHandler handler;
    public final SuperPullValues vals;

    /**
     * For snapshots built when scrolling stops, prevScrollY equals scrollY.
     */
    public final int scrollY, prevScrollY, articleH;
    public final boolean isFlinging;

    public ScrollData(SuperPullHandler handler, int scrollY,
                      int prevScrollY, int articleH, boolean isFlinging) {
        this.handler = handler;
        this.vals = handler.vals;
        this.scrollY = scrollY;
        this.prevScrollY = prevScrollY;
        this.articleH = articleH;
        this.isFlinging = isFlinging;
    }

    public ScrollViewEx scrollView() {
        return handler.views.scroll;
    }

    /**
     * Calculates the y-coordinate of where a particular scroll point is.
     */
    public int getPoint(ScrollPoint pt) {
        // Recomputed on every call; SUPER_PULL recurses through LIGHT_PULL down to ARTICLE_END.
        int point = 0;
        switch (pt) {
            case ARTICLE_END:
                point = articleH - vals.viewportH;
                break;
            case PEEK:
                point = getPoint(ScrollPoint.ARTICLE_END) + vals.peekH;
                break;
            case LIGHT_PULL:
                point = getPoint(ScrollPoint.ARTICLE_END) +
                        vals.arrowTresholdH + vals.lightPullTresholdH;
                break;
            case SUPER_PULL:
                point = getPoint(ScrollPoint.LIGHT_PULL) + vals.superPullTresholdH;
                break;
        }
        return point;
    }

    /**
     * @return true if given scroll point is behind current scroll position.
     */
    public boolean beyond(ScrollPoint pt) {
        // Strict comparison: a scrollY exactly on the point is not beyond it.
        return getPoint(pt) < scrollY;
    }

    public boolean isTouchDown() {
        return scrollView().isTouchDown();
    }

    public boolean isAnimating() {
        return scrollView().scrollAnimatorIsRunning();
    }
}
