/*
 * A pager page that shows one article with a banner ad above it. Callers report load progress
 * through onLoadStart, onLoadError and onLoadEnd, and each step is handed to queue, so view
 * updates run as queued runnables. Those steps switch the page between loading, error and normal
 * modes and fill the header: picture, title, byline, share count and velocity graph. Once the full
 * post is in, the page fetches the next summary to fill the superpull prompt and a fake feed of
 * cards below the article. Lifecycle callbacks broadcast PAUSE or RESUME locally and forward
 * pause, resume and destroy to the web views held in webViewRegister.
 */
package com.syrira.android.presenter.fragment.pages;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.syrira.android.model.pojo.AbstractPost;
import com.syrira.android.model.pojo.Post;
import com.syrira.android.model.pojo.PostSummary;
import com.syrira.android.phoenix.R;
import com.syrira.android.presenter.CardFactory;
import com.syrira.android.presenter.WebViewRegister;
import com.syrira.android.presenter.fragment.FragmentEx;
import com.syrira.android.presenter.fragment.screens.ArticlePagerScreen;
import com.syrira.android.presenter.mainact.ViewHolder;
import com.syrira.android.presenter.superpull.SuperPullHandler;
import com.syrira.android.states.ArticleState;
import com.syrira.android.util.constants.ImageDimensions;
import com.syrira.android.util.feed.FeedTier;
import com.syrira.android.util.feed.FeedUtil;
import com.syrira.android.util.feed.SummaryList;
import com.syrira.android.util.feed.group.FeedGroup;
import com.syrira.android.util.helpers.NumUtil;
import com.syrira.android.util.helpers.ViewUtil;
import com.syrira.android.view.VelocityGraph;
import com.syrira.android.view.article.ArticleView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Locale;

public class ArticlePage extends FragmentEx
{
	/**
	 * Number of feed positions drawn in the fake feed, ad slots included.
	 */
	private static final int MAX_FAKE_CARDS = 8;
	
	/**
	 * The class name prefix namespaces the broadcast action for this page's receivers.
	 */
	public static final String ACTION_ARTICLE_PAGE = ArticlePage.class.getName() + ":ACTION";
	public static final String KEY_STATUS = "STATUS";
	
	public enum PageStatus
	{
		PAUSE,
		RESUME
	}
	
	/**
	 * Holds the velocity graph and the web views of the fake cards, so that all of them follow
	 * this page's pause, resume and destroy.
	 */
	private final WebViewRegister webViewRegister = new WebViewRegister();
	/**
	 * Stays null until the next summary arrives for a non-Longform post, and is cleared again in
	 * onExit. isTransitioning treats null as false.
	 */
	private SuperPullHandler superPullHandler;
	private AdView adMobView;
	
	/**
	 * Used once by populateTextAndPic instead of loading the image URL, then cleared.
	 */
	private Drawable preloadedPicDrawable;
	/**
	 * Loaded lazily by getAppearAnimation and dropped in onDestroyView.
	 */
	private Animation cachedAppearAnimation;
	
	@Override
	public View onCreateView(
			final LayoutInflater inflater,
			final ViewGroup container,
			final Bundle savedInstanceState)
	{
		// Create an ad request. Check logcat output for the hashed device ID so get test ads on a physical device.
		AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
				.addTestDevice("6828344A284027DB3358D193D1AC550D")
				.build();
		
		View v = inflater.inflate(R.layout.fragment_article, container, false);
		
		// Start loading the ad in the background.
		adMobView = (AdView) v.findViewById(R.id.article_ad);
		// The ad loads now but stays hidden until setViewMode switches to NORMAL.
		adMobView.loadAd(adRequest);
		
		return v;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		
		WebView velocityGraph = (WebView) findViewById(R.id.velocity_graph);
		// The graph is registered here so that onResume, onPause and destroyAll reach it along
		// with the card web views.
		webViewRegister.registerAndPause(velocityGraph);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Listeners hear RESUME before the registered web views resume.
		broadcastStatus(PageStatus.RESUME);
		webViewRegister.onResume();
	}
	
	/** Tells the article's views (galleries, embeds) that the page paused or resumed. */
	private void broadcastStatus(PageStatus status) {
		Intent i = new Intent(ACTION_ARTICLE_PAGE);
		i.putExtra(KEY_STATUS, status);
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
	}
	
	@Override
	public void onPause()
	{
		// PAUSE is broadcast here, and RESUME in onResume and onDestroyView, so a page that comes
		// back from the background resumes its listeners.
		broadcastStatus(PageStatus.PAUSE);
		
		// Web views are paused before the fragment's own onPause runs.
		webViewRegister.onPause();
		super.onPause();
	}
	
	@Override
	public void onDestroyView() {
		// Cleared so that a newly created view loads its own animation.
		cachedAppearAnimation = null;
		
		// The ad and all registered web views are released here. After this point, adMobView and
		// the register must not be used for this view.
		broadcastStatus(PageStatus.RESUME);
		
		adMobView.destroy();
		webViewRegister.destroyAll();
		
		super.onDestroyView();
	}
	
	public void preloadPic(Drawable drawable) {
		preloadedPicDrawable = drawable;
	}
	
	// ---------------
	// Article loads
	
	public void onLoadStart(final ArticleState state)
	{
		// Sizes are applied first, so the picture, superpull prompt and fake container have their
		// dimensions before content fills them.
		queue(new Runnable()
		{
			@Override
			public void run()
			{
				adjustSizes.run();
				
				// An article opened from a link has no list summary, so its header is filled in
				// onLoadEnd from the full post instead.
				if (!state.isFromLink())
				{
					// Placeholder image and text, while the fetch is in progress.
					PostSummary post = state.getSummaryOnList();
					populateTextAndPic(post);
				}
				
				setViewMode(ArticleViewMode.LOADING);
			}
		});
	}
	
	/**
	 * Reuses a single runnable that switches the page to ERROR mode.
	 */
	public void onLoadError()
	{
		queue(onLoadError);
	}
	
	public void onLoadEnd(final ArticleState state)
	{
		final Post fullPost = state.getPost();
		
		queue(new Runnable()
		{
			@Override
			public void run()
			{
				if (state.isFromLink())
				{
					populateTextAndPic(fullPost);
				}
				
				// The next summary arrives through a callback, and its view work is queued again
				// like every other update on this page.
				state.fetchNextSummary(new FeedGroup.FetchCallbackAdapter()
				{
					@Override
					public void onLoad(final PostSummary nextSummary)
					{
						queue(new Runnable()
						{
							@Override
							public void run()
							{
								populateFakeFeed(state);
								populatePrompt(nextSummary);
								// Longform posts never get a superpull handler, so isTransitioning
								// stays false for them.
								if (!fullPost.getLeadType().equalsIgnoreCase("Longform")) {
									superPullHandler = new SuperPullHandler(ArticlePage.this, state);
									superPullHandler.startHandling();
								}
							}
						});
					}
				});
				
				// The scroll resets before the new article is set, so it opens at the top.
				resetScroll();
				final ArticleView av = (ArticleView) findViewById(R.id.article_view);
				// Longform: hide the header and the superpull content and
				// adjust the paddings around the article view.
				if (fullPost.getLeadType().equalsIgnoreCase("Longform")) {
					findViewById(R.id.article_pic).setVisibility(View.GONE);
					findViewById(R.id.title_text).setVisibility(View.GONE);
					findViewById(R.id.byline_author_text).setVisibility(View.GONE);
					findViewById(R.id.byline_time_text).setVisibility(View.GONE);
					findViewById(R.id.shares_divider_top).setVisibility(View.GONE);
					findViewById(R.id.shares_num).setVisibility(View.GONE);
					findViewById(R.id.shares_text).setVisibility(View.GONE);
					findViewById(R.id.velocity_graph).setVisibility(View.GONE);
					findViewById(R.id.shares_divider_bottom).setVisibility(View.GONE);
					findViewById(R.id.fake_article_container).setVisibility(View.GONE);
					findViewById(R.id.fake_feed_container).setVisibility(View.GONE);
					findViewById(R.id.superpull_prompt).setVisibility(View.GONE);
					findViewById(R.id.text_container).setPadding(0, 0, 0, 0);
					// Negative bottom padding trims the space below the article content
					findViewById(R.id.article_view).setPadding(0, 0, 0, -64);
					findViewById(R.id.article_ad).setPadding(0, 0, 0, 0);
				}
				// NORMAL mode is queued only when the article view runs this callback. Until then
				// the spinner shows and the text stays invisible.
				av.setArticle(fullPost, getActivity(), new Runnable()
				{
					@Override
					public void run()
					{
						queue(new Runnable()
						{
							@Override
							public void run()
							{
								setViewMode(ArticleViewMode.NORMAL);
							}
						});
					}
				});
			}
		});
	}
	
	// ---------------
	// Actions
	
	public void onExit()
	{
		queue(new Runnable()
		{
			@Override
			public void run()
			{
				resetScroll();
				
				// Handling stops first, then the field is cleared, so isTransitioning reports
				// false afterwards.
				SuperPullHandler.stopHandling(ArticlePage.this);
				superPullHandler = null;
			}
		});
	}
	
	public void adjustNavbar(int scrollY, int oldScrollY) {
		getScreen().adjustNavbar(scrollY, oldScrollY);
	}
	
	public boolean isTransitioning() {
		return (superPullHandler != null) ? superPullHandler.isTransitioning() : false;
	}
	
	// ---------------
	// Resets
	
	private final Runnable onLoadError = new Runnable()
	{
		@Override
		public void run()
		{
			setViewMode(ArticleViewMode.ERROR);
		}
	};
	
	/**
	 * With picH 200, the superpull becomes 400 tall, its shade and next picture 200 each. The fake
	 * container is shifted down 200 and made one screen height tall.
	 */
	private final Runnable adjustSizes = new Runnable()
	{
		@Override
		public void run()
		{
			ViewHolder viewHolder = getViewHolder();
	
			int picW = viewHolder.getScreenW();
			int picH = viewHolder.getPicH();
			
			View articlePicView = findViewById(R.id.article_pic);
			ViewUtil.setSize(articlePicView, picW, picH);
			
			// Forward the size to the superpull
			View superPull = findViewById(R.id.superpull_prompt);
			ViewUtil.setSize(superPull, picW, picH * 2);
			
			ViewUtil.setHeight(superPull.findViewById(R.id.pic_shade), picH);
			ViewUtil.setHeight(superPull.findViewById(R.id.next_article_pic), picH);
			
			View fakeArticleContainer = findViewById(R.id.fake_article_container);
			fakeArticleContainer.setTranslationY(picH);
			ViewUtil.setHeight(fakeArticleContainer, getViewHolder().getScreenH());
		}
	};
	
	private void resetScroll()
	{
		ScrollView scrollView = (ScrollView) findViewById(R.id.article_scroll);
		scrollView.scrollTo(0, 0);
	}
	
	// ---------------
	// Views
	
	private enum ArticleViewMode
	{
		LOADING,
		ERROR,
		NORMAL
	}
	
	private ArticlePagerScreen getScreen()
	{
		// The cast requires the parent fragment to be an ArticlePagerScreen, and adjustNavbar
		// depends on this.
		return (ArticlePagerScreen) getParentFragment();
	}
	
	private Animation getAppearAnimation() {
		if (cachedAppearAnimation == null)
			cachedAppearAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.appear);
		return cachedAppearAnimation;
	}
	
	private void setViewMode(ArticleViewMode mode)
	{
		View warningContainer = findViewById(R.id.warning_container);
		View textContainer = findViewById(R.id.text_container);
		View progressSpinner = findViewById(android.R.id.progress);
		// The ad is hidden in LOADING and ERROR and shown only in NORMAL.
		View ad = adMobView;
		
		switch (mode)
		{
			case ERROR:
				warningContainer.setVisibility(View.VISIBLE);
				ad.setVisibility(View.INVISIBLE);
				// INVISIBLE rather than GONE keeps the text container's layout space while the
				// warning shows.
				textContainer.setVisibility(View.INVISIBLE);
				progressSpinner.setVisibility(View.GONE);
				break;
			
			case LOADING:
				ad.setVisibility(View.INVISIBLE);
				warningContainer.setVisibility(View.GONE);
				textContainer.setVisibility(View.INVISIBLE);
				progressSpinner.setVisibility(View.VISIBLE);
				break;
			
			case NORMAL:
				ad.setVisibility(View.VISIBLE);
 				warningContainer.setVisibility(View.GONE);
				progressSpinner.setVisibility(View.GONE);
				textContainer.setVisibility(View.VISIBLE);
				// Every switch to NORMAL replays the same cached animation instance on the text
				// container.
				textContainer.setAnimation(getAppearAnimation());
				break;
		}
	}
	
	private void populateTextAndPic(AbstractPost post)
	{
		boolean isLongform = post.getLeadType().equalsIgnoreCase("Longform");
		ImageView articlePic = (ImageView) findViewById(R.id.article_pic);
		articlePic.setVisibility((isLongform) ? View.GONE : View.VISIBLE);
		
		if (!isLongform) {
			// Locale.US keeps the uppercasing independent of the device locale; an author "Sam"
			// gives "BY SAM".
			String byline = ("By " + post.getAuthor()).toUpperCase(Locale.US);
			String numShares = NumUtil.formatNum(post.getSharesTotal());
			
			setText(R.id.title_text, post.getTitle());
			setText(R.id.byline_author_text, byline);
			setText(R.id.shares_num, numShares);
			
			// With no preloaded drawable, the image URL is built from the view's current width and
			// height in a 16x9 ratio.
			if (preloadedPicDrawable == null)
			{
				int w = articlePic.getWidth();
			
				int h = articlePic.getHeight();
				String url = post.getImageUrl(ImageDimensions.IMAGE_RATIO_16x9, w, h);
			
				ImageLoader.getInstance().displayImage(url, articlePic);
			}
			else
			{
				articlePic.setImageDrawable(preloadedPicDrawable);
				// Cleared so that a preloaded picture is shown for one article only.
				preloadedPicDrawable = null;
			}
			
			VelocityGraph graph = (VelocityGraph) findViewById(R.id.velocity_graph);
			ViewUtil.renderVelocity(graph, post);
		}
	}
	
	private void populatePrompt(AbstractPost nextPost)
	{
		String nextTitle = nextPost.getTitle();
		
		ImageView nextPic = (ImageView) findViewById(R.id.superpull_prompt).findViewById(R.id.next_article_pic);
		String nextPicUrl = nextPost.getImageUrl(ImageDimensions.IMAGE_RATIO_16x9, nextPic.getWidth(), nextPic.getHeight());
		
		ImageLoader.getInstance().displayImage(nextPicUrl, nextPic);
		setText(R.id.next_article_text, nextTitle);
		// The next title fills both the prompt text and the fake article header.
		setText(R.id.fake_title_text, nextTitle);
	}
	
	private void populateFakeFeed(ArticleState state)
	{
		ViewGroup fakeFeedContainer = (ViewGroup) findViewById(R.id.fake_feed_container);
		
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		
		FeedTier tier = state.tier;
		
		// Positions are counted in feed terms, ads included; a startPos of 5 covers positions 5
		// through 12.
		int startPos = state.getNextFeedPos();
		int maxPos = startPos + MAX_FAKE_CARDS;
		
		for (int i = startPos; i < maxPos; i++)
		{
			PostSummary summary = getCardSummary(state, i);
			View fakeCard;
			// A null summary means an ad position or a position past the end of the list, and
			// either one becomes a fake ad card.
			if (summary == null)
			{
				fakeCard = CardFactory.createFakeAd(inflater);
			}
			else
			{
				// isFirst is true only for feed position 0, not for the first card drawn, so it
				// applies only when startPos is 0.
				fakeCard = createFakeCard(tier, inflater, summary, (i == 0));
			}
			fakeFeedContainer.addView(fakeCard);
		}
	}
	
	private PostSummary getCardSummary(ArticleState state, int feedPos)
	{
		PostSummary summary = null;
		
		SummaryList list = state.getList();
		FeedTier tier = state.tier;
		
		// Ad positions yield no summary. Other positions are mapped to a list index that skips ads
		// and are used only when they fall within the list.
		if (!FeedUtil.isAdPosition(tier, feedPos))
		{
			int index = FeedUtil.getIndexWithoutAds(tier, feedPos);
			if (index < list.size())
			{
				summary = list.get(index);
			}
		}
		
		return summary;
	}
	
	private View createFakeCard(FeedTier tier, LayoutInflater inflater, PostSummary summary,
	                            boolean isFirst) {
		
		View fakeCard = CardFactory.createBlankCard(inflater, null, tier);
		// Passing the page's register ties any web views in the card to this page's lifecycle; the
		// NEW tier gets its own card styling flag.
		CardFactory.populateCard(fakeCard, (tier == FeedTier.NEW), summary, webViewRegister);
		
		if (isFirst) {
			View pic = fakeCard.findViewById(R.id.article_pic);
			// INVISIBLE hides the picture but keeps its space, so the card's layout does not
			// shift.
			pic.setVisibility(View.INVISIBLE);
		}
		
		return fakeCard;
	}
}
