/*
 * Animates the move from a feed card to the article screen using fake views in a transition layer
 * over the fragment. The constructor records the on-screen rectangles of the card and its picture
 * and the bars' starting offsets. start sets the target rectangles and runs a 0-to-1
 * ValueAnimator; each update interpolates bounds, alpha and bar positions with that fraction. When
 * the animation ends, the real picture is shown again, queued end actions run in order, and the
 * state stack opens the article at the feed position.
 */
package com.syrira.android.presenter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrira.android.phoenix.R;
import com.syrira.android.presenter.activity.MainActivity;
import com.syrira.android.presenter.fragment.FragmentEx;
import com.syrira.android.presenter.mainact.ViewHolder;
import com.syrira.android.states.SearchState;
import com.syrira.android.util.Rectangle;
import com.syrira.android.util.helpers.NumUtil;
import com.syrira.android.util.helpers.ViewUtil;

import java.util.LinkedList;
import java.util.Queue;

public class ArticleTransitionHandler extends AnimatorListenerAdapter implements
        ValueAnimator.AnimatorUpdateListener {

    /**
     * Moves one fake view from the rectangle of a reference view (r1) to a target rectangle (r2);
     * r2 is set only by setRect2, so that must be called before update.
     */
    class TransitionEvaluator {
        private View v;
        private Rectangle r1, r2;

        public TransitionEvaluator(int fakeViewId, View ref) {
            v = findViewById(fakeViewId);

            // overlay old view position
            int[] loc = new int[2];
            ref.getLocationInWindow(loc);

            // convert to coordinates relative to the fragment view
            int[] parentLoc = new int[2];
            fragment.getView().getLocationInWindow(parentLoc);
            // Window coordinates minus the fragment view's window coordinates; e.g. a card at
            // window (0, 400) in a fragment at (0, 100) gives (0, 300) relative to the fragment.
            loc[0] -= parentLoc[0];
            loc[1] -= parentLoc[1];

            r1 = new Rectangle(loc[0], loc[1], ref.getWidth(), ref.getHeight());
            ViewUtil.setBounds(v, r1);
        }

        void setRect2(int y, int w, int h) {
            // Targets always start at the left edge, x = 0.
            r2 = new Rectangle(0, y, w, h);
        }

        void update(float t) {
            // t runs from 0 to 1, so the fake view starts exactly over its reference view and ends
            // on r2.
            Rectangle r = NumUtil.lerp(r1, r2, t);
            ViewUtil.setBounds(v, r);
        }
    }

    private final ImageView pic;
    private final MainActivity activity;
    private final TransitionEvaluator fakePicEv, fakeCardEv;
    private final View navbar;
    private final TextView fakeTitle;
    private final float initTabY, initNavY;
    private final int feedPos;
    private final FragmentEx fragment;
    private final View tabbar;
    private final ViewHolder viewHolder;
    private final Queue<Runnable> endActions;

    public ArticleTransitionHandler(FragmentEx fragment, View card, int pos) {

        activity = fragment.getMainActivity();
        this.viewHolder = activity.getViewHolder();
        this.fragment = fragment;

        pic = (ImageView) card.findViewById(R.id.article_pic);

        endActions = new LinkedList<Runnable>();

        // ready transition animation
        fakePicEv = new TransitionEvaluator(R.id.fake_pic, pic);
        fakeCardEv = new TransitionEvaluator(R.id.fake_card, card);

        fakeTitle = (TextView) findViewById(R.id.fake_title);
        tabbar = viewHolder.getTabHost();
        navbar = viewHolder.getNavbar();
        // In search state the tab bar is treated as already hidden one height above, so its slide
        // starts from -height instead of its current offset.
        initTabY = isSearch() ? -tabbar.getHeight() : tabbar.getTranslationY();
        initNavY = navbar.getTranslationY();
        feedPos = pos;

        TextView title = (TextView) card.findViewById(R.id.title_text);
        fakeTitle.setText(title.getText());
    }

    public void addEndAction(Runnable act) {
        endActions.add(act);
    }

    /**
     * Shows the transition layer and hides the real picture, so only the fake copies are seen
     * while they move.
     */
    public void start() {
        if (isSearch()) {
            viewHolder.setBarStyle(ViewHolder.BarStyle.FEED);
        }
        // show transition layer
        findViewById(R.id.transition_layer).setVisibility(View.VISIBLE);
        pic.setVisibility(View.INVISIBLE);

        Resources resources = fragment.getResources();
        int[] aspect = resources.getIntArray(R.array.ratio_pic_article);

        // ready destination values
        int picY = resources.getDimensionPixelOffset(R.dimen.navbar_height);
        int duration = resources.getInteger(R.integer.article_transition_time);
        int w = fragment.getView().getWidth();
        int cardH = fragment.getView().getHeight();
        // Picture height follows the aspect array as width over height, with integer division;
        // e.g. w = 1080 with a ratio of {16, 9} gives 1080 * 9 / 16 = 607.
        int picH = w * aspect[1] / aspect[0];

        // The fake card grows to fill the whole fragment view, while the fake picture lands just
        // below the navbar height.
        fakeCardEv.setRect2(0, w, cardH);
        fakePicEv.setRect2(picY, w, picH);

        ImageView fakePic = (ImageView) fakePicEv.v;
        // The fake picture reuses the real picture's drawable, so it looks the same without
        // another load.
        fakePic.setImageDrawable(pic.getDrawable());

        // fake view effects
        fakeCardEv.v.setAlpha(0);
        // The card background and title start invisible and fade in with t while the geometry
        // moves.
        fakeTitle.setAlpha(0);

        ValueAnimator ani = ValueAnimator.ofFloat(0, 1);
        ani.addUpdateListener(this);
        ani.addListener(this);
        ani.setDuration(duration);
        ani.start();
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {

        float t = (Float) animation.getAnimatedValue();
        // The navbar slides from its starting offset to 0, fully shown.
        float navY = NumUtil.lerp(initNavY, 0, t);
        navbar.setTranslationY(navY);

        float tabH = tabbar.getHeight();
        float containerH = viewHolder.getScreenH();
        // The tab bar slides from initTabY to two heights above. Past one height above, the second
        // half of the travel is remapped: -1 - tabY / tabH goes from 0 to 1 and drives the side
        // tabs, and adding containerH + tabH moves the bar to the bottom. E.g. tabH 100,
        // containerH 1800, tabY -150 gives a fraction of 0.5 and a translation of 1750; at -200 it
        // reaches 1700, the bottom bar position.
        float tabY = NumUtil.lerp(initTabY, -tabH * 2, t);

        if (tabY <= -tabH) {
            viewHolder.interpolateSideTabs(-1 - tabY / tabH);
            viewHolder.setBarStyle(ViewHolder.BarStyle.ARTICLE);
            tabY += containerH + tabH; // bring tabbar back as bottom bar
        }

        tabbar.setTranslationY(tabY);

        fakeTitle.setAlpha(t);
        fakeCardEv.v.setAlpha(t);

        fakeCardEv.update(t);
        fakePicEv.update(t);

    }

    @Override
    public void onAnimationEnd(Animator animation) {

        // The real picture is restored, and its drawable is handed to the article pager, before
        // the article state opens. The loop drains the queue in FIFO order, and it re-checks the
        // size on each pass, so actions added while draining also run.
        pic.setVisibility(View.VISIBLE);
        while (endActions.size() > 0) {
            endActions.poll().run();
        }

        // pass the usable pic reference
        activity.getScreenHolder()
                .getArticlePagerScreen().preloadPic(pic.getDrawable());
        // Opens the article for the feed position captured in the constructor.
        activity.getStateStack().openArticleFromFeed(feedPos);
    }

    private View findViewById(final int viewId) {
        return fragment.findViewById(viewId);
    }

    private boolean isSearch() {
        // Search mode is detected from the type of the current state on the stack.
        return activity.getStateStack().currState() instanceof SearchState;
    }
}
