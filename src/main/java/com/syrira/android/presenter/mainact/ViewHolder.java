/*
 * Sets up, styles and animates the main screen's bar chrome: the nav bar with its channel label, a
 * search bar, a feed tab bar, and share/comment side buttons inside the tab host. setup() must run
 * once the activity's layout is in place, because every view is looked up through the activity.
 * Search submissions and tab touches are passed to the activity's state stack; tab changes come
 * back through tabListener, which re-shows the bars and re-bolds the selected tab. Bar positions
 * are tracked in navMode, tabMode and sideTabsMode using the NONE/HIDE/SHOW/PULL constants. PULL
 * locks the nav and tab bars against animateNav/animateTab until resetAnimModes clears it.
 */
package com.syrira.android.presenter.mainact;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.ViewPropertyAnimator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.syrira.android.phoenix.R;
import com.syrira.android.presenter.activity.MainActivity;
import com.syrira.android.states.SearchState;
import com.syrira.android.states.State;
import com.syrira.android.util.feed.FeedTier;

/**
 * this class holds all the views
 */
public class ViewHolder {

    /**
     * Every view lookup, resource read and state-stack call goes through this activity.
     */
    public final MainActivity activity;

    // action menus
    private View navBar;
    private TabHost tabHost;
    /**
     * Built with this holder, and set up between the search bar and the tabs inside setup().
     */
    public final MenuHolder    menuHolder;

    // search bar
    private View               searchBar;
    private TextView           channelText;
    private EditText           searchBarSearchField;
    private TabWidget tabWidget;
    private View               tabShadowTop;

    public ViewHolder(MainActivity activity) {
        this.activity = activity;
        menuHolder = new MenuHolder(this);
    }

    /**
     * setupTabs runs last; it ends with interpolateSideTabs, which needs tabHost, and
     * highlightTab, which needs tabWidget.
     */
    public void setup() {
        setupNavBar();
        setupSearchBar();
        menuHolder.setup();
        setupTabs();
    }

    // navbar
    private void setupNavBar() {
        this.navBar = findViewById(R.id.navbar);
        channelText = (TextView) findViewById(R.id.channel_text);
    }

    // searchbar
    private void setupSearchBar() {
        searchBar = findViewById(R.id.searchbar);
        searchBarSearchField = (EditText) searchBar.findViewById(R.id.searchbar_search_field);

        // Tapping anywhere on the bar focuses the field and puts the cursor after the existing
        // text. It then asks the keyboard to show implicitly.
        OnClickListener click = new OnClickListener() {
            public void onClick(View view) {
                searchBarSearchField.requestFocus();
                searchBarSearchField.setSelection(searchBarSearchField.getText().length());
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(searchBarSearchField, InputMethodManager.SHOW_IMPLICIT);
            }
        };

        searchBar.setOnClickListener(click);

        searchBarSearchField.setOnEditorActionListener(new OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String filter = v.getText().toString();
                    activity.getStateStack().openSearch(filter);
                }
                // Returning false marks the action as not consumed, so the framework's default
                // editor handling still runs after openSearch.
                return false;
            }
        });
        
        // The search icon submits the current text without waiting for a keyboard action, and may
        // pass an empty string.
        searchBar.findViewById(R.id.imageViewSearch).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
                String filter = searchBarSearchField.getText().toString();
                activity.getStateStack().openSearch(filter);
			}
        });
    }

    // Tabs
    private void setupTabs() {
        tabHost = (TabHost ) findViewById(android.R.id.tabhost);
        tabHost.setup();

        tabWidget = tabHost.getTabWidget();
        tabShadowTop = tabHost.findViewById(R.id.tab_shadow_top);

        // One tab is added per article tier, in ARTICLE_TIERS iteration order. Each tab uses its
        // localized label as its tag.
        FeedTier[] tabFeedTiers = FeedTier.ARTICLE_TIERS.toArray(new FeedTier[0]);
        for (FeedTier t : tabFeedTiers) {
            // Inflated with no parent, so each indicator gets its layout params from the TabWidget
            // when it is added.
            View indicator = LayoutInflater.from(activity).inflate(R.layout.view_feed_tab, null);
            TextView label = ((TextView) indicator.findViewById(R.id.tab_text));

            String labelStr = activity.getResources().getString(t.tabLabelId);
            label.setText(labelStr);

            TabSpec tab = tabHost.newTabSpec(labelStr).setIndicator(indicator).setContent(android.R.id.tabcontent);
            tabHost.addTab(tab);
        }

        // set tab click listeners
        highlightTab(tabHost.getCurrentTab());

        int numberOfTabs = tabHost.getTabWidget().getChildCount();

        for (int i = 0; i < numberOfTabs; i++) {
            // Tab i is mapped to FeedTier.values()[i], which is declaration order. This assumes
            // that order matches ARTICLE_TIERS for the first tabs.
            final FeedTier tier = FeedTier.values()[i];
            tabWidget.getChildAt(i).setOnTouchListener(new OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    activity.getStateStack().onTabSet(tier);
                    tabHost.clearFocus();
                    tabWidget.clearFocus();

                    // Returning false leaves the touch to the TabWidget, so it still switches
                    // tabs. onTabSet runs for every touch event on the tab (down, move, up), not
                    // once per tap.
                    return false;
                }
            });
        }

        // Registered only after the tabs are added, so building the tabs does not trigger
        // showBars.
        tabHost.setOnTabChangedListener(tabListener);

        // ensure it is showing
        tabMode = SHOW;

        // Because tabMode is set to SHOW just above, a first animateTab(SHOW) is ignored. At t = 0
        // both side buttons are pushed out by the full button width and sideTabsMode becomes HIDE.
        interpolateSideTabs(0f);
    }

    private View findViewById(int resId) {
        return activity.findViewById(resId);
    }

    /**
     * Writes the same filter into both the menu's search field and the search bar's field, so the
     * two stay in sync.
     */
    public void setSearchFields(CharSequence filter) {
        menuHolder.getSearchField().setText(filter);
        searchBarSearchField.setText(filter);
    }

    public void setChannelText(CharSequence channelName) {
        channelText.setText(channelName);
    }

    // ACTION BARS
    public static final int NONE = 0;
    /**
     * NONE means no known resting place, so the next animate call always runs. HIDE and SHOW mean
     * off-screen and on-screen. PULL means the bar is placed directly and animate calls skip it.
     */
    public static final int HIDE = 1;
    public static final int SHOW = 2;
    public static final int PULL = 3;

    private int navMode = NONE;
    private int tabMode = NONE; // same modes as nav bar

    /**
     * true locks the nav bar as PULL. false clears the mode to NONE, so the next animateNav always
     * runs.
     */
    public void setNavBarLocked(boolean hide) {
        navMode = hide ? PULL : NONE;
    }

    /**
     * Moves the nav bar by dy, clamped to [-height, 0]. With a height of 100, a translation of -30
     * and dy of -80, the result is -110, clamped to -100, and navMode becomes HIDE. Positions
     * strictly inside the range leave navMode unchanged, including a PULL lock.
     */
    public void shiftNavbar(int dy) {
        View navbar = getNavbar();

        // calculate newY
        float min = -navbar.getHeight();
        float max = 0;

        float y = navbar.getTranslationY() + dy;

        if (y <= min) { y = min; navMode = HIDE; }
        else if (y >= max) { y = max; navMode = SHOW; }

        navbar.setTranslationY(y);
    }

    private OnTabChangeListener tabListener = new OnTabChangeListener() {
        public void onTabChanged(String id) {
            int pos = tabHost.getCurrentTab();

            showBars();

            highlightTab(pos);
        }
    };

    /**
     * Casts each indicator root to TextView, so the view_feed_tab layout's root must be a
     * TextView. Only the tab at pos is bold.
     */
    private void highlightTab(int pos) {
        for (int i = 0; i < tabWidget.getTabCount(); i++) {
            TextView tabName = ((TextView) tabHost.getTabWidget().getChildAt(i));
            tabName.setTypeface(pos == i ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        }
    }

    /**
     * Fires tabListener when the position actually changes.
     */
    public void setCurrentTab(int pos) {
        getTabHost().setCurrentTab(pos);
    }

    /**
     * Made visible before sliding, so the 300 ms move down to just below the nav bar
     * (navbar_height) can be seen.
     */
    private void showSearchBar() {
        float y = activity.getResources().getDimension(R.dimen.navbar_height);
        searchBar.setVisibility(View.VISIBLE);
        searchBar.animate().translationY(y).setDuration(300);
    }

    /**
     * Slides the bar up by its own measured height. A ViewPropertyAnimator keeps its listener for
     * later animations on the same view, so the listener removes itself on end or cancel.
     * Otherwise a later showSearchBar would end by setting the bar GONE. On cancel the bar is not
     * hidden, so an interrupting show keeps it visible.
     */
    private void hideSearchBar() {
        float y = -searchBar.getMeasuredHeight();
        final ViewPropertyAnimator ani = searchBar.animate();

        ani.translationY(y).setDuration(300).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                ani.setListener(null);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                ani.setListener(null);
                searchBar.setVisibility(View.GONE);
            }
        });
    }

    public static enum SideTab {
        SHARE, NONE, COMMENTS
    }

    /**
     * Written only by interpolateSideTabs: HIDE at t = 0, SHOW at t = 1, NONE in between. Before
     * setup it holds 0, which equals NONE.
     */
    private int sideTabsMode;

    /**
     * SHARE or COMMENTS highlights that one button. Any other value, including NONE, resets both
     * buttons to white with plain icons.
     */
    public void highlightSideTabs(SideTab buttonType) {
        int shareBg = android.R.color.white;
        int shareRes = R.drawable.share;

        int commentsBg = android.R.color.white;
        int commentsRes = R.drawable.comments;

        if (buttonType == SideTab.SHARE) {
            shareBg = R.color.navbar_bg_highlight;
            shareRes = R.drawable.share_h;

        } else if (buttonType == SideTab.COMMENTS) {
            commentsBg = R.color.navbar_bg_highlight;
            commentsRes = R.drawable.comments_h;
        }

        final Resources r = activity.getResources();

        ImageButton shareButton = (ImageButton) tabHost.findViewById(R.id.share_button_article);
        shareButton.setBackgroundColor(r.getColor(shareBg));
        shareButton.setImageResource(shareRes);

        ImageButton commentButton = (ImageButton) tabHost.findViewById(R.id.comment_button);
        commentButton.setBackgroundColor(r.getColor(commentsBg));
        commentButton.setImageResource(commentsRes);
    }

    /**
     * t runs from 0 (hidden) to 1 (shown). The offset is (t - 1) times the left button's width,
     * and the same offset is used as both margins. With a width of 80, t = 0 gives -80, t = 0.5
     * gives -40 and t = 1 gives 0. The layout width must be a fixed pixel size for this to hold.
     */
    public void interpolateSideTabs(float t) {
        View btnL = tabHost.findViewById(R.id.share_button_article);
        View btnR = tabHost.findViewById(R.id.comment_button);

        // these are being stored in margins
        MarginLayoutParams lpL = (MarginLayoutParams) btnL.getLayoutParams();
        MarginLayoutParams lpR = (MarginLayoutParams) btnR.getLayoutParams();

        int offset = (int) ((t - 1) * lpL.width);
        lpL.leftMargin = offset;
        lpR.rightMargin = offset;

        btnL.setLayoutParams(lpL);
        btnR.setLayoutParams(lpR);

        sideTabsMode = t == 0 ? HIDE : t == 1 ? SHOW : NONE;
    }

    public void setSideTabsEnabled(boolean b) {
        tabHost.findViewById(R.id.share_button_article).setEnabled(b);
        tabHost.findViewById(R.id.comment_button).setEnabled(b);
    }

    public void setSideTabListeners(OnClickListener share, OnClickListener comments) {
        tabHost.findViewById(R.id.share_button_article).setOnClickListener(share);
        tabHost.findViewById(R.id.comment_button).setOnClickListener(comments);
    }

    /**
     * Places the tab bar's top at the container height. With a screen height of 1000 and a tab
     * height of 120, true gives 1000 (below the visible area) and false gives 880 (bar resting at
     * the bottom). PULL then blocks animateTab.
     */
    public void feedBarToBottom(boolean withIndicator) {
        int y = getScreenH();
        if (!withIndicator)
            y -= getTabHost().getHeight();

        tabHost.setTranslationY(y);
        tabMode = PULL;
    }

    /**
     * A null style is ignored. NO_SECONDARY has no case, so fromTabs stays null and both bars are
     * hidden. FEED, PULLING and ARTICLE show the tabs, and SEARCH shows the search bar.
     */
    public void setBarStyle(BarStyle style) {
        if (style == null) return;

        Boolean fromTabs = null; // TRUE to hide search, FALSE to hide tabs, NULL to hide both
        boolean hideSide = false;
        boolean dark = false;
        boolean dent = false;

        switch(style) {
            case FEED:
                fromTabs = true;
                hideSide = true;
                dent = true;
                break;

            case PULLING:
                fromTabs = true;
                dark = true;
                dent = true;
                break;

            case ARTICLE:
                fromTabs = true;
                dark = true;
                break;

            case SEARCH:
                fromTabs = false;
                break;
        }

        if (fromTabs == null) { // hide both
            tabHost.setVisibility(View.GONE);
            hideSearchBar();

        } else if (fromTabs) { // show tabs
            tabHost.setVisibility(View.VISIBLE);
            hideSearchBar();
            // Only FEED sets hideSide. It snaps the side buttons out at once, without animation.
            if (hideSide) interpolateSideTabs(0);
            tabShadowTop.setVisibility(dark ? View.VISIBLE : View.GONE);

            int divider;
            // FEED and PULLING use dented tab backgrounds with tab_divider. ARTICLE uses plain
            // white tabs with the bottom divider.
            if (dent) {
                for (int i = 0; i < tabWidget.getChildCount(); i++)
                    tabWidget.getChildAt(i).setBackgroundResource(R.drawable.tab_dent_selector);
                divider = R.drawable.tab_divider;

            } else {
                for (int i = 0; i < tabWidget.getChildCount(); i++)
                    tabWidget.getChildAt(i).setBackgroundColor(Color.WHITE);
                divider = R.drawable.tab_divider_bottom;
            }

            tabWidget.setDividerDrawable(divider);


        } else { // show search bar
            // SEARCH hides the tabs and slides the search bar in.
            tabHost.setVisibility(View.GONE);
            showSearchBar();
        }
    }

    public static enum BarStyle {
        ARTICLE, PULLING, FEED, SEARCH, NO_SECONDARY
    }

    /**
     * Clears the nav and tab modes, including any PULL lock, so the next animate calls run.
     * sideTabsMode is left as it is.
     */
    public void resetAnimModes() {
        navMode = NONE;
        tabMode = NONE;
    }

    /* shows or hides the nav bar, unless it is locked. */
    public void animateNav(int mode, int ms) {
        // The mode is stored before the switch. Passing PULL or NONE therefore records it and
        // returns without moving the bar, and passing PULL sets the lock.
        if (mode == navMode || PULL == navMode) return;
        navMode = mode;
        float y;
        switch (mode) {
            case HIDE: y = -navBar.getMeasuredHeight(); break;
            case SHOW: y = 0; break;
            default: return;
        }

        navBar.animate().translationY(y).setDuration(ms);
    }

    /**
     * Uses the menu_scroll_time resource as the duration.
     */
    public void animateNav(int mode) {
        int ms = activity.getResources().getInteger(R.integer.menu_scroll_time);
        animateNav(mode, ms);
    }

    /**
     * Uses the same guard as animateNav. HIDE moves the bar up by the tab_height dimension, and
     * SHOW places it just below the nav bar at navbar_height.
     */
    public void animateTab(int mode) {
        if (mode == tabMode || PULL == tabMode) return;
        tabMode = mode;

        final Resources r = activity.getResources();
        int ms = r.getInteger(R.integer.tab_scroll_time);

        float y;
        switch(mode) {
            case HIDE: y = -r.getDimensionPixelOffset(R.dimen.tab_height); break;
            case SHOW: y = r.getDimensionPixelOffset(R.dimen.navbar_height); break;
            default: return;
        }

        tabHost.animate().translationY(y).setDuration(ms);
    }

    /**
     * Recovers the current t from the left margin, the inverse of interpolateSideTabs. With a
     * width of 80 and a margin of -40, t1 = 0.5. The animation then runs to 1 for SHOW and to 0
     * for any other mode except NONE.
     */
    public void animateSideTabs(int mode, int duration) {
        // see if we should ignore us
        if (sideTabsMode == mode || mode == NONE) return;

        final View btnL = tabHost.findViewById(R.id.share_button_article);

        // The left button's parent must be a RelativeLayout for this cast.
        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) btnL.getLayoutParams();
        float t1 = 1 + p.leftMargin / (float) p.width;

        final float t0 = mode == SHOW? 1 : 0;

        ValueAnimator sideTabAnim = ValueAnimator.ofFloat(t1, t0);

        sideTabAnim.addUpdateListener(new AnimatorUpdateListener() {

            public void onAnimationUpdate(ValueAnimator anim) {
                float t = (Float) anim.getAnimatedValue();
                interpolateSideTabs(t);
            }
        });

        sideTabAnim.setDuration(duration);
        sideTabAnim.start();
    }

    /**
     * The nav bar is always shown. In a SearchState the search bar slides in instead of the tabs.
     */
    public void showBars() {
        animateNav(SHOW);

        StateStack stateStack = activity.getStateStack();
        State curr = stateStack.currState();

        if (curr instanceof SearchState)
            showSearchBar();
        else
            animateTab(SHOW);
    }

    /**
     * Both screen sizes are the fragment container's measured size, so they are 0 before the first
     * layout pass.
     */
    public int getScreenW() {
        return findViewById(R.id.fragment_container).getMeasuredWidth();
    }


    public int getScreenH() {
        return findViewById(R.id.fragment_container).getMeasuredHeight();
    }

    /**
     * The ratio array holds width then height. With {16, 9} and a width of 1080, the height is
     * 1080 × 9 / 16 = 607.5, which rounds to 608.
     */
    public int getPicH() {
        int[] wXh = activity.getResources().getIntArray(R.array.ratio_pic_article);

        return Math.round(getScreenW() * (float) wXh[1] / (float) wXh[0]);
    }

    /* GETTERS */
    public TabHost getTabHost() { return tabHost; }
    public View getNavbar() { return navBar; }

}
