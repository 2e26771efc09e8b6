/*
 * Shows one article as a three-page pager of share, article and comments pages, with the article
 * page in the middle and side tabs that switch pages. On entry of a new screen, a queued setup
 * step builds the adapter and tab listeners, blocks scrolling and starts fetching the full post.
 * The fetch callback then fills every page and lifts the blocker. On exit, a pending fetch is
 * cancelled and the pager and tab listeners are detached. When IntentsClient is enabled, the share
 * page is left out of the pager and the share tab publishes the post through IntentsClient
 * instead.
 */
package com.syrira.android.presenter.fragment.screens;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syrira.android.model.ArticleCache;
import com.syrira.android.model.intents.IntentsClient;
import com.syrira.android.model.pojo.AbstractPost;
import com.syrira.android.model.pojo.Post;
import com.syrira.android.phoenix.R;
import com.syrira.android.presenter.fragment.SocialShareFragment;
import com.syrira.android.presenter.fragment.pages.ArticlePage;
import com.syrira.android.presenter.fragment.pages.CommentsPage;
import com.syrira.android.presenter.mainact.StateStack;
import com.syrira.android.presenter.mainact.ViewHolder;
import com.syrira.android.states.ArticleState;
import com.syrira.android.states.State;
import com.syrira.android.util.omniture.TrackingHelper;
import com.syrira.android.view.LockableViewPager;

import java.util.Set;

public class ArticlePagerScreen extends ScreenFragment {
    
    /**
     * Declaration order is the page order, so ordinal() is the base pager position and pageAt is
     * the reverse mapping.
     */
    public enum ArticlePageType {
        SHARE {
            @Override public Fragment getPage(ArticlePagerScreen parent) { 
                return parent.getSharePage();
            }
            @Override public ViewHolder.SideTab getSideTabType() { return ViewHolder.SideTab.SHARE; }
        },
        ARTICLE {
            @Override public Fragment getPage(ArticlePagerScreen parent) { 
                return parent.getArticlePage(); 
            }
            @Override public ViewHolder.SideTab getSideTabType() { return ViewHolder.SideTab.NONE; }
        },
        COMMENTS {
            @Override public Fragment getPage(ArticlePagerScreen parent) { 
                return parent.getCommentsPage();
            }
            @Override public ViewHolder.SideTab getSideTabType() { return ViewHolder.SideTab.COMMENTS; }
        };

        /**
         * With IntentsClient enabled, every position shifts down by one so that SHARE drops out of
         * the pager. For example, ARTICLE (ordinal 1) maps to 0 and COMMENTS (ordinal 2) maps to
         * 1, while SHARE maps to -1 and is never shown.
         */
        public int getPos() {
            int pos = ordinal();
            if (IntentsClient.isEnabled()) {
                pos--;
            }
            return pos;
        }
        
        public abstract Fragment getPage(ArticlePagerScreen owner);
        public abstract ViewHolder.SideTab getSideTabType();
    }
    
    /**
     * Each page is created once, on first use, and is reused across entries and by the adapter's
     * getItem.
     */
    private ArticlePage cachedArticlePage;
    private CommentsPage cachedCommentsPage;
    private SocialShareFragment cachedSharePage;
    /**
     * Non-null only while a full-post fetch is pending. onExit uses it to cancel that fetch, and
     * both callback paths clear it.
     */
    private ArticleCache.ArticleCallback currentCallback;

    /**
     * Flags of the state currently entered, reset to NO_FLAGS on exit.
     */
    private Set<StateStack.StateFlag> flags = StateStack.StateFlag.NO_FLAGS;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_article_pager, container, false);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // A limit of 2 keeps all three pages alive from any position, so switching between share
        // and comments never rebuilds a page.
        getPager().setOffscreenPageLimit(2);
    }
    
    public void preloadPic(Drawable d) {
        getArticlePage().preloadPic(d);
    }
    
    /**
     * Moves the navbar by the scroll delta. Scrolling from 100 to 130 shifts it by -30. A negative
     * oldScrollY marks no previous position and is skipped.
     */
    public void adjustNavbar(int scrollY, int oldScrollY) {
        if(oldScrollY >= 0) {
            getViewHolder().shiftNavbar(oldScrollY - scrollY);
        }
    }
    
    @Override
    public void onEnter(State s, State prev, boolean isNewScreen, Set<StateStack.StateFlag> flags) {
        this.flags = flags;
        
        final ArticleState state = (ArticleState) s;
        // Setup runs only when the screen itself changes, not when a state is re-entered on the
        // same screen.
        if (isNewScreen) {
            queue(new Runnable() {
                @Override
                public void run() {
                    ViewPager pager = getPager();
                    // The share page binds its buttons only to a post it has when its view is made.
                    getSharePage().setPost(state.isFromLink() ? state.getPost() : state.getSummaryOnList());
                    // Setting the adapter is what creates the page views, so the share page's post
                    // has to be set before this.
                    pager.setAdapter(new ArticlePagerAdapter());
                    pager.setOnPageChangeListener(new ArticlePageChangeListener());
                    // Opens on the article page without animation. Its position depends on whether
                    // the share page is present.
                    pager.setCurrentItem(ArticlePageType.ARTICLE.getPos(), false);

                    // With IntentsClient enabled, the share tab publishes the same post given to
                    // the share page, skipping a null post. Otherwise it toggles between the share
                    // and article pages.
                    View.OnClickListener shareListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (IntentsClient.isEnabled()) {
                                AbstractPost post = 
                                        state.isFromLink() ? 
                                                state.getPost() : state.getSummaryOnList();
                                if (post != null) {
                                    new IntentsClient(getActivity()).publish(post);
                                }
                            } else {
                                if (getCurrentPage() == ArticlePageType.SHARE) {
                                    setCurrentPage(ArticlePageType.ARTICLE);
                                } else {
                                    setCurrentPage(ArticlePageType.SHARE);
                                }
                            }
                        }
                    };
                    getViewHolder().setSideTabListeners(shareListener, commentsListener);
                    
                    // Set up fetcher
                    setScrollBlockerSync(true);
                    getArticlePage().onLoadStart(state);
                    currentCallback = new ArticleCache.ArticleCallback() {
                        @Override
                        public void onLoad(final Post post) {
                            // Cleared first so that a later onExit does not try to cancel a fetch
                            // that has already finished.
                            currentCallback = null;
                            
                            // Load more articles
                            state.checkAndLoadMore(null);
                            
                            // Pages are filled only after the full post arrives. The share page
                            // then switches from the summary to the full post.
                            setScrollBlocker(false);
                            getCommentsPage().populate(post);
                            getArticlePage().onLoadEnd(state);
                            getSharePage().update(post);
                            
                            // Article-view tracking runs in doInBackground, off the main thread.
                            new AsyncTask<Void, Void, Void>() {
                                @Override
                                protected Void doInBackground(Void... params) {
                                    TrackingHelper.trackAppStateArticleView(post, "", 0);
                                    return null;
                                }
                            }.execute();
                        }
                        @Override
                        public void onError(Throwable t, String postId) {
                            currentCallback = null;
                            // On error the blocker stays up and the side tabs stay disabled,
                            // leaving only the article page's error view.
                            setScrollBlocker(true);
                            getArticlePage().onLoadError();
                        }
                    };
                    
                    state.fetchFullPost(currentCallback);
                }
            });
        }
    }
    
    @Override
    public void onExit(State s, State next, boolean isNewScreen) {
        flags = StateStack.StateFlag.NO_FLAGS;
        
        if (isNewScreen) {
            ArticleState state = (ArticleState) s;
            // The tracker records the exited post even when its fetch never finished.
            TrackingHelper.setLastViewedPost(state.getPost());

            // A pending fetch is cancelled right away rather than in the queued step, so its
            // callback cannot fill pages that are being torn down.
            if (currentCallback != null) {
                state.cancelFullPostFetching(currentCallback);
                currentCallback = null;
            }
            queue(new Runnable() {
                @Override
                public void run() {
                    getArticlePage().onExit();
                    ViewPager pager = getPager();
                    // Dropping the adapter and listeners releases the pages and this state's
                    // closures until the next entry builds new ones.
                    pager.setAdapter(null);
                    pager.setOnPageChangeListener(null);
                    getViewHolder().setSideTabListeners(null, null);
                }
            });
        }
    }

    /**
     * Consumes the back press only when the share or comments page is showing, by returning to the
     * article page. Returns false on the article page so the caller can handle back.
     */
    public boolean onBack() {
        boolean wasBack = false;
        if (getCurrentPage() != ArticlePageType.ARTICLE) {
            setCurrentPage(ArticlePageType.ARTICLE);
            wasBack = true;
        }
        return wasBack;
    }
    
    public void onShare() {
        queue(new Runnable() {
            @Override
            public void run() {
                setCurrentPage(ArticlePageType.ARTICLE);
            }
        });
    }
    
    /**
     * Toggles between the comments and article pages. Comments are always in the pager, so this
     * does not depend on IntentsClient.
     */
    private final View.OnClickListener commentsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getCurrentPage() == ArticlePageType.COMMENTS) {
                setCurrentPage(ArticlePageType.ARTICLE);
            } else {
                setCurrentPage(ArticlePageType.COMMENTS);
            }
        }
    };

    /**
     * Configured once at creation: top padding, no closer, and marked as owned by an article.
     */
    private SocialShareFragment getSharePage() {
        if (cachedSharePage == null) {
            cachedSharePage = new SocialShareFragment();
            cachedSharePage.hasTopPadding(true);
            cachedSharePage.setCloser(null);
            cachedSharePage.setParent(SocialShareFragment.PARENT_ARTICLE);
        }
        return cachedSharePage;
    }
    
    private ArticlePage getArticlePage() {
        if (cachedArticlePage == null) {
            cachedArticlePage = new ArticlePage();
        }
        return cachedArticlePage;
    }
    
    private CommentsPage getCommentsPage() {
        if (cachedCommentsPage == null) {
            cachedCommentsPage = new CommentsPage();
        }
        return cachedCommentsPage;
    }
    
    private LockableViewPager getPager() {
        return (LockableViewPager) findViewById(R.id.article_pager);
    }

    private class ArticlePagerAdapter extends FragmentPagerAdapter {
        
        public ArticlePagerAdapter() {
            super(getChildFragmentManager());
        }
        
        @Override
        public int getCount() {
            // Three pages, or two when IntentsClient drops the share page. This must agree with
            // getPos and pageAt.
            int baseCount = ArticlePageType.values().length;
            return IntentsClient.isEnabled() ? baseCount -1 : baseCount;
        }
        
        @Override
        public Fragment getItem(int pos) {
            // Returns the cached page instance, so the fragment manager always receives the same
            // fragment for a position.
            return pageAt(pos).getPage(ArticlePagerScreen.this);
        }
    }
    
    private class ArticlePageChangeListener extends ViewPager.SimpleOnPageChangeListener {
        /**
         * Tracks the last selected page so that onPageOut fires only when the pager actually
         * leaves comments.
         */
        private ArticlePageType prevPage;
        
        @Override
        public void onPageSelected(int pos) {
            ArticlePageType page = pageAt(pos);
            ViewHolder viewHolder = getViewHolder();
            // Every page change brings the navbar back into view, in case scrolling shifted it
            // away.
            viewHolder.animateNav(ViewHolder.SHOW);
            if (page == ArticlePageType.COMMENTS) {
                getCommentsPage().onPageIn();
            } else if (prevPage == ArticlePageType.COMMENTS) {
                // Leaving the comments page
                getCommentsPage().onPageOut();
            }
            prevPage = page;
            viewHolder.highlightSideTabs(page.getSideTabType());
        }
    }

    /**
     * Reverse of getPos. With IntentsClient enabled, position 0 becomes ordinal 1 (ARTICLE).
     */
    private ArticlePageType pageAt(int pos) {
        pos = IntentsClient.isEnabled() ? pos + 1 : pos;
        return ArticlePageType.values()[pos];
    }

    private void setCurrentPage(ArticlePageType page) {
        // Animated, unlike the initial jump made in onEnter.
        getPager().setCurrentItem(page.getPos());
    }

    private void setScrollBlockerSync(boolean value) {
        getViewHolder().setSideTabsEnabled(!value);
        // The overlay view sits over the pager, and its visibility is what blocks scrolling.
        findViewById(R.id.scroll_blocker_overlay).setVisibility(
                value ? View.VISIBLE : View.GONE
        );
    }

    /**
     * Queued variant for callers outside a queued step, such as the fetch callbacks.
     */
    private void setScrollBlocker(final boolean value) {
        queue(new Runnable() {
            @Override
            public void run() {
                setScrollBlockerSync(value);
            }
        });
    }
    
    public ArticlePageType getCurrentPage() {
        return pageAt(getPager().getCurrentItem());
    }
    
    public Set<StateStack.StateFlag> getFlags() {
        return flags;
    }
    
    public boolean hasFlag(StateStack.StateFlag flag) {
        return flags.contains(flag);
    }
    
    public boolean isTransitioning() {
        return getArticlePage().isTransitioning();
    }
}
