/*
 * State for reading one article inside a feed group, located by a tier and a feed position that
 * never change once built. Each navigation step makes a new state: fromLightPull moves to the next
 * position in the same tier, newSuperPullFeed leaves for a feed or search state, and fromLink
 * swaps in a given post id. The post id comes from the summary at the feed position, and
 * ArticleCache uses it to fetch, cancel or read the full post. Back and push handling, screen
 * choice and bar setup all go through the article pager screen.
 */
package com.syrira.android.states;

import com.syrira.android.model.ArticleCache;
import com.syrira.android.model.ArticleCache.ArticleCallback;
import com.syrira.android.model.pojo.Post;
import com.syrira.android.model.pojo.PostSummary;
import com.syrira.android.presenter.fragment.screens.ArticlePagerScreen;
import com.syrira.android.presenter.fragment.screens.ScreenFragment;
import com.syrira.android.presenter.mainact.ScreenHolder;
import com.syrira.android.presenter.mainact.StateStack;
import com.syrira.android.presenter.mainact.StateStack.StateFlag;
import com.syrira.android.presenter.mainact.ViewHolder;
import com.syrira.android.presenter.mainact.ViewHolder.BarStyle;
import com.syrira.android.util.feed.FeedTier;
import com.syrira.android.util.feed.FeedUtil;
import com.syrira.android.util.feed.SummaryList;
import com.syrira.android.util.feed.group.FeedGroup;
import com.syrira.android.util.feed.group.FeedGroup.FetchCallback;
import com.syrira.android.util.feed.group.FeedGroup.LoadCallback;
import com.syrira.android.util.feed.group.MainFeedGroup;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;

public class ArticleState extends FeedGroupState {
	
	/**
	 * Keeps the group, tier and position of the state it was built from but reports the given post
	 * id, so fetchFullPost, cancelFullPostFetching and getPost all work on the linked post rather
	 * than the summary at feedPos.
	 */
	public static class LinkedArticleState extends ArticleState {
		
		private final String linkedPostId;
		
		private LinkedArticleState(ArticleState copyFrom, String inLinkedPostId) {
			super(copyFrom.getFeedGroup(), copyFrom.tier, copyFrom.feedPos);
			linkedPostId = inLinkedPostId;
		}
		
		@Override
		public boolean isFromLink() {
			return true;
		}
		
		@Override
		public String getPostId() {
			return linkedPostId;
		}
		
	}
	
	public final FeedTier tier;
	public final int feedPos;
	
	public ArticleState(FeedGroup inFeedGroup, FeedTier inTier, int inFeedPos) {
		super(inFeedGroup);
		tier = inTier;
		feedPos = inFeedPos;
	}
	
	/**
	 * Puts the given summaries into the RISING list of a new MainFeedGroup and starts at feed
	 * position 1; the post argument is not read here.
	 */
	public static ArticleState fromVelocityPost(Post post, Collection<PostSummary> velocityFeed) {
		FeedTier tier = FeedTier.RISING;
		
		FeedGroup group = new MainFeedGroup(null);
		group.getList(tier).addAll(velocityFeed);
		
		return new ArticleState(group, tier, 1);
	}
	
	public LinkedArticleState fromLink(String postId) {
		return new LinkedArticleState(this, postId);
	}
	
	public ArticleState fromLightPull() {
		return new ArticleState(getFeedGroup(), tier, getNextFeedPos());
	}
	
	/**
	 * The tier picks the target: an article tier returns a FeedState at the next position, any
	 * other tier a SearchState; both share this feed group.
	 */
	public State newSuperPullFeed() {
		int nextFeedPos = getNextFeedPos();
		
		if (tier.isArticleTier()) {
			return new FeedState(getFeedGroup(), tier, nextFeedPos);
		} else {
			return new SearchState(getFeedGroup(), nextFeedPos);
		}
	}
	
	@Override
	protected void onSetupUI(ViewHolder viewHolder, ScreenHolder screenHolder, Set<StateFlag> flags) {
		viewHolder.feedBarToBottom(false);
		viewHolder.interpolateSideTabs(1f);
		viewHolder.showBars();
	}
	
	@Override
	protected BarStyle getBarStyle() {
		return BarStyle.ARTICLE;
	}
	
	@Override
	protected ScreenFragment getFragment(ScreenHolder screenHolder) {
		return screenHolder.getArticlePagerScreen();
	}
	
	@Override
	public FeedTier getCurrentTier() {
		return tier;
	}
	
	@Override
	public EnumSet<FeedTier> getTiers() {
		// Search groups offer the search tiers and all other groups offer the article tiers,
		// whatever this state's own tier is.
		return getFeedGroup().isSearch() ? FeedTier.SEARCH_TIERS : FeedTier.ARTICLE_TIERS;
	}
	
	@Override
	public void onTabSet(StateStack sa, FeedTier inTier) {
		// A tab change leaves the article and opens the chosen tier's feed at position 1.
		sa.openFeed(getFeedGroup(), inTier, 1);
	}
	
	@Override
	public boolean onInterceptBack(StateStack sa) {
		ArticlePagerScreen screen = sa.activity.getScreenHolder().getArticlePagerScreen();
		// The pager screen gets the back press first; its result is returned unchanged.
		return screen.onBack();
	}
	
	@Override
	public boolean onInterceptPush(StateStack sa, State newState, Set<StateFlag> flags) {
		ArticlePagerScreen screen = sa.activity.getScreenHolder().getArticlePagerScreen();
		// Pushes are intercepted only while the pager is in a transition.
		return screen.isTransitioning();
	}
	
	@Override
	protected String getChannelText() {
		return getFeedGroup().isSearch() ? null : getFeedGroup().filter;
	}
	
	public void checkAndLoadMore(LoadCallback callback) {
		getFeedGroup().checkAndLoadMore(tier, feedPos, callback);
	}
	
	public int getNextFeedPos() {
		return FeedUtil.nextFeedPos(tier, feedPos);
	}
	
	public PostSummary getSummaryOnList() {
		return getSummaryFromFeedPos(tier, feedPos);
	}
	
	/**
	 * Maps the next feed position to a list index that skips ad slots, and returns null past the
	 * end of the loaded list instead of throwing.
	 */
	public PostSummary getNextSummaryOnList() {
		int feedIndex = FeedUtil.getIndexWithoutAds(tier, getNextFeedPos());
		if (feedIndex < getList().size()) {
			return getList().get(feedIndex);
		} else {
			return null;
		}
	}
	
	public boolean isFromLink() {
		return false;
	}
	
	public SummaryList getList() {
		return getList(tier);
	}
	
	public String getPostId() {
		PostSummary ps = getSummaryOnList();
		// Null when there is no summary at this position.
		return ps == null ? null : ps.getId();
	}
	
	public void fetchFullPost(ArticleCallback callback) {
		String postId = getPostId();
		// A missing id is reported through the callback's error path, with the null id passed
		// along, instead of a fetch.
		if (postId == null) {
			callback.onError(new NullPointerException("Post Id is null"), postId);
		} else {
			ArticleCache.fetch(getPostId(), callback);
		}
	}
	
	public void cancelFullPostFetching(ArticleCallback callback) {
		ArticleCache.cancelCallback(getPostId(), callback);
	}
	
	public void fetchNextSummary(FetchCallback callback) {
		// The target index is one past the ad-free index of the current position, rather than
		// going through nextFeedPos.
		int nextSummaryIndex = FeedUtil.getIndexWithoutAds(tier, feedPos) + 1;
		getFeedGroup().fetchSummary(tier, nextSummaryIndex, callback);
	}
	
	public Post getPost() {
		// Reads the cache only; no fetch is started.
		return ArticleCache.getCachedPost(getPostId());
	}
}
