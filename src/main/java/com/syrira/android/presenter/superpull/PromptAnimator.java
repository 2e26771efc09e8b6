/*
 * Animates the next-article prompt between a picture layout and a pull layout, driven by a
 * progress value. SHRINK runs progress from 0 to 1 and EXPAND from 1 to 0. On each frame the shade
 * height shrinks linearly, and the picture's bounds are interpolated from the full-size picture
 * rectangle to where the first fake feed item's picture sits relative to the prompt. Arrow and
 * title hide once the shade is shorter than the text's top. The tab host is moved under the
 * article's bottom edge. Scroll events from ModeHandler update that edge and reposition the tabs
 * too.
 */
package com.syrira.android.presenter.superpull;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syrira.android.phoenix.R;
import com.syrira.android.presenter.mainact.ViewHolder;
import com.syrira.android.util.Rectangle;
import com.syrira.android.util.helpers.NumUtil;
import com.syrira.android.util.helpers.ViewUtil;

public class PromptAnimator {
    public enum AnimMode { NONE, SHRINK, EXPAND }

    public final ModeHandler modeHandler;
    public final SuperPullViews views;
    public final SuperPullValues vals;

    /**
     * Last requested mode; a repeat request for the same mode is ignored even after its animation
     * has finished.
     */
    private AnimMode currMode;
    /**
     * 0 is the picture layout, 1 the pull layout; stays at 0 until the first animation frame.
     */
    private float progress;
    private ValueAnimator animator;
    /**
     * Screen y of the article's bottom, articleH minus scrollY; 0 until the first onScrollChanged
     * call.
     */
    private int articleEdge;
    private Rectangle cachedPicModeBounds, cachedPullModeBounds;

    public PromptAnimator(ModeHandler handler) {
        modeHandler = handler;
        vals = handler.vals;
        views = handler.views;
        currMode = AnimMode.NONE;
    }

    private Rectangle getPicModeBounds() {
        if (cachedPicModeBounds == null)
            cachedPicModeBounds = new Rectangle(0, 0, vals.picW, vals.picH);
        return cachedPicModeBounds;
    }

    /**
     * Computed once, on the first frame that needs it, from the difference of window positions.
     * The fake feed must be laid out with at least one child by then, and later layout changes are
     * not picked up.
     */
    private Rectangle getPullModeBounds() {
        if (cachedPullModeBounds == null) {
            ViewGroup fakeFeed = views.fakeFeed;
            View fakePic = fakeFeed.getChildAt(0).findViewById(R.id.article_pic);

            int[] teaserLoc = new int[2];
            int[] picLoc = new int[2];
            views.prompt.getLocationInWindow(teaserLoc);
            fakePic.getLocationInWindow(picLoc);

            int x = picLoc[0] - teaserLoc[0];
            int y = picLoc[1] - teaserLoc[1];
            int w = fakePic.getWidth();
            int h = fakePic.getHeight();
            cachedPullModeBounds = new Rectangle(x, y, w, h);
        }
        return cachedPullModeBounds;
    }

    private ViewHolder getViewHolder() {
        return modeHandler.articlePage.getViewHolder();
    }

    private int getShadeHeight() {
        // Linear in progress: with picH 200 and progress 0.25 the shade is (1 - 0.25) * 200 = 150.
        return (int) ((1f - progress) * getPicModeBounds().h);
    }

    private void updateTabTranslation() {
        // position the tabs right below the teaser (stop at bottom edge of screen)
        ViewHolder vh = getViewHolder();
        View tabHost = vh.getTabHost();
        int shadowH = tabHost.findViewById(R.id.tab_shadow_top).getHeight();
        int shadeH = views.promptShade.getHeight();
        // Tabs follow the bottom of the shade but stop at the viewport bottom: articleEdge 900,
        // shade 300, viewport 1000 gives min(1200, 1000) = 1000. Subtracting the shadow height
        // keeps the top shadow above that line.
        float y = Math.min(articleEdge + shadeH, vals.viewportH);
        tabHost.setTranslationY(y - shadowH);
        // Side tabs use the opposite fraction to progress, so they are at 1 in the picture layout
        // and at 0 in the pull layout.
        vh.interpolateSideTabs(1f - progress);
    }

    public void onScrollChanged(ScrollData scrollData) {
        articleEdge = scrollData.articleH - scrollData.scrollY;
        updateTabTranslation();
    }

    public void animateOverlay(AnimMode mode, final Runnable endAction) {
        if (currMode == mode || mode == AnimMode.NONE)
            return;

        // Cancelling fires onAnimationEnd too, but the previous call's endAction runs only when its
        // animation ends uncancelled.
        if (animator != null)
            animator.cancel();

        // The bar style switches as the animation starts, not when it finishes.
        if (mode == AnimMode.SHRINK) {
            animator = ValueAnimator.ofFloat(0, 1);
            getViewHolder().setBarStyle(ViewHolder.BarStyle.PULLING);
        } else {
            animator = ValueAnimator.ofFloat(1, 0);
            getViewHolder().setBarStyle(ViewHolder.BarStyle.ARTICLE);
        }

        animator.setDuration(vals.promptAniDuration);
        animator.addUpdateListener(updateListener);
        animator.start();

        if (endAction != null) {
            animator.addListener(new AnimatorListenerAdapter() {
                private boolean cancelled;

                @Override
                public void onAnimationCancel(Animator animation) {
                    cancelled = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (!cancelled) endAction.run();
                }
            });
        }

        currMode = mode;
    }

    private final ValueAnimator.AnimatorUpdateListener updateListener =
            new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            progress = (float) animation.getAnimatedValue();

            int shadeH = getShadeHeight();
            Rectangle r = NumUtil.lerp(getPicModeBounds(), getPullModeBounds(), progress);

            View shadeView = views.promptShade;
            View picView = views.nextArticlePic;
            View arrowView = views.arrow;
            TextView titleView = views.nextArticleTitle;

            ViewUtil.setHeight(shadeView, shadeH);
            ViewUtil.setBounds(picView, r);
            // Where centred text begins vertically; the first division is integer division, so a
            // 61-pixel view with 20-pixel text gives 30 - 10 = 20, and a shade under 20 hides
            // arrow and title.
            float textTop = titleView.getHeight() / 2 - titleView.getTextSize() / 2;
            int visibility = shadeH < textTop ? View.INVISIBLE : View.VISIBLE;
            arrowView.setVisibility(visibility);
            titleView.setVisibility(visibility);

            updateTabTranslation();
        }
    };
}
