/*
 * Shows a card for one post, with its picture, title, text and Facebook and Twitter share counts,
 * and lets the user pick a network, edit a message and publish it through the hosting
 * MainActivity's clients. The caller supplies the post, the parent and the closer through setters
 * before the view is built, and onCreateView binds every view and listener from those values.
 * setViewState switches among three panels, and for an article parent it resizes the share area
 * and swaps it above or below the picture section. Flip-in requests made while the fragment is
 * stopped are stored and replayed in onStart. The chosen panel and both drafts pass through the
 * saved instance state.
 */
package com.syrira.android.presenter.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrira.android.model.facebook.FacebookPost;
import com.syrira.android.model.pojo.AbstractPost;
import com.syrira.android.model.pojo.Post;
import com.syrira.android.model.pojo.PostSummary;
import com.syrira.android.phoenix.R;
import com.syrira.android.presenter.activity.MainActivity;
import com.syrira.android.util.constants.ImageDimensions;
import com.syrira.android.util.helpers.NumUtil;
import com.syrira.android.view.ImageButtonEx;
import com.nostra13.universalimageloader.core.ImageLoader;

public class SocialShareFragment extends Fragment {
	/**
	 * Only PARENT_ARTICLE changes the layout in setViewState; any other parent value only toggles
	 * the panels.
	 */
	public static final int PARENT_FEED = 0;
	public static final int PARENT_ARTICLE = 1;
	/**
	 * Panel states used by setViewState; any other value leaves every panel's visibility
	 * untouched.
	 */
	private static final int VIEW_NETWORKS = 1;
	private static final int VIEW_FACEBOOK = 2;
	private static final int VIEW_TWITTER = 3;
	private static final String KEY_PARENT = "parent";
	private static final String KEY_FACEBOOK_CONTENT = "facebookContent";
	private static final String KEY_TWITTER_CONTENT = "twitterContent";
	private static final String KEY_VIEW_STATE = "viewState";

	/**
	 * When no closer is set, the close button is hidden and the card fills its parent instead.
	 */
	public interface SocialShareFragmentCloser {
		public void close();
	}

	private int parent;
	private int viewState = VIEW_NETWORKS;
	private AbstractPost post;
	private SocialShareFragmentCloser closer;
	private RelativeLayout topSection;
	private FrameLayout bottomSection;
	private LinearLayout networkSelectionView;
	private RelativeLayout facebookView;
	private RelativeLayout twitterView;
	private View sectionDivider;
	private ViewGroup container;
	private boolean hasTopPadding;
	private String facebookContent;
	private String twitterContent;
	/**
	 * Consumed by the next onStart, which hides the view so that a following flip-in can reveal
	 * it.
	 */
	private boolean temporaryHidePending;
	/**
	 * Run at most once when a flip-in ends, then cleared.
	 */
	private Runnable flipInEndAction;
	private boolean flipInPending;
	/**
	 * True between onStart and onStop; decides whether requestFlipIn animates now or waits.
	 */
	private boolean started;

	/**
	 * Returns this for chaining; it must be set before onCreateView, the only place the padding is
	 * applied.
	 */
	public SocialShareFragment hasTopPadding(boolean hasPadding) {
		this.hasTopPadding = hasPadding;
		return this;
	}

	public void temporarilyHide() {
		this.temporaryHidePending = true;
	}

	/**
	 * Always stores the request first, so a call made while stopped is replayed by the next
	 * onStart; doFlipIn needs getView, which exists only once the view is created.
	 */
	public void requestFlipIn(Runnable endAction) {
		this.flipInEndAction = endAction;
		this.flipInPending = true;
		if (started) {
			doFlipIn();
		}
	}

	private void doFlipIn() {
		// Starting at 90 degrees turns the view edge-on, and rotating to 0 over half the card flip
		// time brings it face-on; requestFlipOut does the reverse half, 0 to 90.
		final int duration = getResources().getInteger(R.integer.card_flip_time_half);
		View v = getView();
		v.setRotationY(90);
		if (v.getVisibility() != View.VISIBLE) {
			v.setVisibility(View.VISIBLE);
		}
		final ViewPropertyAnimator ani = v.animate();
		ani.rotationY(0).setDuration(duration);
		ani.setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// View.animate returns the same animator each time, so the listener is removed to
				// stop it firing again for later animations on this view.
				ani.setListener(null);
				if (flipInEndAction != null) {
					flipInEndAction.run();
					flipInEndAction = null;
				}
			}
		});
		// Cleared as soon as the animation starts, so a stop and start during the flip does not
		// start it a second time.
		flipInPending = false;
	}

	/**
	 * Runs at once whether or not the fragment is started, and its end action is not stored, so it
	 * runs only if this animation reaches its end.
	 */
	public void requestFlipOut(final Runnable endAction) {
		final int duration = getResources().getInteger(R.integer.card_flip_time_half);
		final View v = getView();
		final ViewPropertyAnimator ani = v.animate();
		ani.rotationY(90).setDuration(duration);
		ani.setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				ani.setListener(null);
				if (endAction != null) {
					endAction.run();
				}
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		// Making the view invisible here keeps it from showing before a flip-in; doFlipIn makes it
		// visible again.
		if (temporaryHidePending) {
			getView().setVisibility(View.INVISIBLE);
			temporaryHidePending = false;
		}
		started = true;
		if (flipInPending) {
			doFlipIn();
		}
	}

	@Override
	public void onStop() {
		// A flip-in requested while stopped waits for the next onStart.
		started = false;
		super.onStop();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_social_share, container, false);
		// Kept only so that getContainer can return it.
		this.container = container;

		if (hasTopPadding) {
			// Pushes the content down by the navigation bar's height.
			int topPadding = getResources().getDimensionPixelSize(R.dimen.navbar_height);
			view.setPadding(0, topPadding, 0, 0);
		}

		final ImageButton closeButton = (ImageButton) view.findViewById(R.id.close);

		// With no closer the button is gone, and the root's width and height are forced to
		// MATCH_PARENT.
		if (closer == null) {
			closeButton.setVisibility(View.GONE);
			ViewGroup.LayoutParams params = view.getLayoutParams();
			params.height = ViewGroup.LayoutParams.MATCH_PARENT;
			params.width = ViewGroup.LayoutParams.MATCH_PARENT;
			view.setLayoutParams(params);
		} else {
			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					closer.close();
				}
			});
		}

		// All binding needs a post; without setPost before creation the layout shows as inflated,
		// no panel state is applied, and the fields below stay null.
		if (view != null && post != null) {
			topSection = (RelativeLayout) view.findViewById(R.id.article_pic_title_container);
			bottomSection = (FrameLayout) view.findViewById(R.id.share_container);
			sectionDivider = view.findViewById(R.id.share_divider2);
			networkSelectionView = (LinearLayout) view.findViewById(R.id.network_selection);
			facebookView = (RelativeLayout) view.findViewById(R.id.facebook);
			twitterView = (RelativeLayout) view.findViewById(R.id.twitter);

			// A restored parent and panel override the field; on first creation the card opens on
			// the network list using the parent given to setParent.
			if (savedInstanceState != null) {
				int parent = savedInstanceState.getInt(KEY_PARENT);
				int viewState = savedInstanceState.getInt(KEY_VIEW_STATE);
				setViewState(parent, viewState);
			} else {
				setViewState(this.parent, VIEW_NETWORKS);
			}

			ImageView pic = (ImageView) view.findViewById(R.id.article_pic_share);
			ImageButton facebookButton = (ImageButton) view.findViewById(R.id.facebookButton);
			ImageButton twitterButton = (ImageButton) view.findViewById(R.id.twitterButton);
			TextView title = (TextView) view.findViewById(R.id.title_text);
			TextView description = (TextView) view.findViewById(R.id.desc_text);
			TextView numSharesFacebook = (TextView) view.findViewById(R.id.facebookShares);
			TextView numSharesTwitter = (TextView) view.findViewById(R.id.twitterShares);
			final EditText facebookContentEditText = (EditText) view.findViewById(R.id.facebookContent);
			ImageButtonEx facebookBackButton = (ImageButtonEx) view.findViewById(R.id.facebookBackButton);
			ImageButtonEx facebookShareButton = (ImageButtonEx) view.findViewById(R.id.facebookShareButton);
			final EditText twitterContentEditText = (EditText) view.findViewById(R.id.twitterContent);
			ImageButtonEx twitterBackButton = (ImageButtonEx) view.findViewById(R.id.twitterBackButton);
			ImageButtonEx twitterShareButton = (ImageButtonEx) view.findViewById(R.id.twitterShareButton);
			final TextView twitterNumCharacters = (TextView) view.findViewById(R.id.twitterCharacters);

			String picUrl = post.getImageUrl(ImageDimensions.IMAGE_RATIO_1x1, pic.getWidth(), pic.getHeight());
			ImageLoader.getInstance().displayImage(picUrl, pic);
			title.setText(post.getTitle());

			// Summaries show their excerpt and full posts their plain content; any other subtype
			// keeps the layout's text.
			if (post instanceof PostSummary) {
				description.setText(((PostSummary) post).getContentExcerpt());
			} else if (post instanceof Post) {
				description.setText(((Post) post).getContentPlain());
			}

			numSharesFacebook.setText(NumUtil.formatNum(post.getSharesFacebook()));
			numSharesTwitter.setText(NumUtil.formatNum(post.getSharesTwitter()));

			// Without saved state the field keeps its value from an earlier view of this same
			// instance, or null for an empty box.
			if (savedInstanceState != null) {
				facebookContent = savedInstanceState.getString(KEY_FACEBOOK_CONTENT);
			}

			// Text is set before the watcher is added, so this initial value does not pass through
			// afterTextChanged.
			facebookContentEditText.setText(facebookContent);
			facebookContentEditText.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					if (facebookContentEditText.getText() != null) {
						facebookContent = facebookContentEditText.getText().toString();
					} else {
						facebookContent = null;
					}
				}
			});

			if (savedInstanceState != null) {
				twitterContent = savedInstanceState.getString(KEY_TWITTER_CONTENT);
			} else {
				// A fresh draft is the format string filled with the title and the short link; a
				// restored draft takes its place.
				String contentFormat = getActivity().getResources().getString(R.string.twitter_message_format);
				twitterContent = String.format(contentFormat, post.getTitle(), post.getShortLink());
			}

			twitterContentEditText.setText(twitterContent);
			twitterContentEditText.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					if (twitterContentEditText.getText() != null) {
						twitterContent = twitterContentEditText.getText().toString();
						// The count is 140 minus the draft length and can go negative, e.g. a
						// 150-character draft shows "Remaining -10"; nothing here blocks a longer
						// message.
						twitterNumCharacters.setText("Remaining " + (140 - twitterContent.length()));
					} else {
						twitterContent = null;
					}
				}
			});

			facebookButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setViewState(parent, VIEW_FACEBOOK);
				}
			});

			twitterButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setViewState(parent, VIEW_TWITTER);
				}
			});

			facebookBackButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setViewState(parent, VIEW_NETWORKS);
				}
			});

			facebookShareButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// After publishing, the close button's click calls closer.close(); with no
					// closer the button has no listener and the card stays open.
					shareToFacebook(post, facebookContent);
					closeButton.performClick();
				}
			});

			// The watcher was added after setText, so the counter for the initial draft must be
			// set here; e.g. a 60-character draft shows "Remaining 80".
			if (twitterContent != null) {
				twitterNumCharacters.setText("Remaining " + (140 - (twitterContent != null ? twitterContent.length() : 0)));
			} else {
				twitterNumCharacters.setText("Remaining 140");
			}

			twitterBackButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setViewState(parent, VIEW_NETWORKS);
				}
			});

			twitterShareButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					shareToTwitter(twitterContent);
					closeButton.performClick();
				}
			});
		}

		return view;
	}

	public SocialShareFragmentCloser getCloser() {
		return closer;
	}

	public void setCloser(SocialShareFragmentCloser closer) {
		this.closer = closer;
	}

	/**
	 * Stores both values so onSaveInstanceState can save them; it uses views bound in
	 * onCreateView, so it must not run before a post-backed view exists.
	 */
	private void setViewState(int parent, int viewState) {
		this.parent = parent;
		this.viewState = viewState;
		// The network list gets the full share area height; the compose panels get two thirds of
		// it.
		int shareContainerHeight = getResources().getDimensionPixelSize(R.dimen.share_container_height);

		if (viewState == VIEW_NETWORKS) {
			networkSelectionView.setVisibility(View.VISIBLE);
			facebookView.setVisibility(View.INVISIBLE);
			twitterView.setVisibility(View.INVISIBLE);

			if (parent == PARENT_ARTICLE) {
				ViewGroup.LayoutParams params = bottomSection.getLayoutParams();
				params.height = shareContainerHeight;
				bottomSection.setLayoutParams(params);
				sectionDivider.setVisibility(View.GONE);
				flipTopAndBottomSections(false);
			}
		} else if (viewState == VIEW_FACEBOOK) {
			networkSelectionView.setVisibility(View.INVISIBLE);
			facebookView.setVisibility(View.VISIBLE);
			twitterView.setVisibility(View.INVISIBLE);

			if (parent == PARENT_ARTICLE) {
				ViewGroup.LayoutParams params = bottomSection.getLayoutParams();
				// For example, a 300 px share area becomes 200 px while composing.
				params.height = (int) (shareContainerHeight / 1.5);
				bottomSection.setLayoutParams(params);
				sectionDivider.setVisibility(View.VISIBLE);
				flipTopAndBottomSections(true);
			}
		} else if (viewState == VIEW_TWITTER) {
			networkSelectionView.setVisibility(View.INVISIBLE);
			facebookView.setVisibility(View.INVISIBLE);
			twitterView.setVisibility(View.VISIBLE);

			if (parent == PARENT_ARTICLE) {
				ViewGroup.LayoutParams params = bottomSection.getLayoutParams();
				params.height = (int) (shareContainerHeight / 1.5);
				bottomSection.setLayoutParams(params);
				sectionDivider.setVisibility(View.VISIBLE);
				flipTopAndBottomSections(true);
			}
		}
	}

	/**
	 * Both rules are cleared on both sections first, since addRule with 0 removes a rule;
	 * otherwise each section could sit below the other, a circular dependency that RelativeLayout
	 * rejects.
	 */
	private void flipTopAndBottomSections(boolean reverse) {
		RelativeLayout.LayoutParams topParams = (RelativeLayout.LayoutParams) topSection.getLayoutParams();
		RelativeLayout.LayoutParams bottomParams = (RelativeLayout.LayoutParams) bottomSection.getLayoutParams();
		topParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
		topParams.addRule(RelativeLayout.BELOW, 0);
		bottomParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
		bottomParams.addRule(RelativeLayout.BELOW, 0);

		// Not reversed puts the picture and title on top with the share area under it; reversed
		// puts the share area on top and the picture below.
		if (!reverse) {
			topParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			bottomParams.addRule(RelativeLayout.BELOW, R.id.article_pic_title_container);
		} else {
			bottomParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			topParams.addRule(RelativeLayout.BELOW, R.id.share_container);
		}

		topSection.setLayoutParams(topParams);
		bottomSection.setLayoutParams(bottomParams);
	}

	public ViewGroup getContainer() {
		return container;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// These keys are read back by onCreateView when it restores the panel and drafts.
		outState.putInt(KEY_PARENT, parent);
		outState.putInt(KEY_VIEW_STATE, viewState);
		outState.putString(KEY_FACEBOOK_CONTENT, facebookContent);
		outState.putString(KEY_TWITTER_CONTENT, twitterContent);
		super.onSaveInstanceState(outState);
	}

	public void setPost(AbstractPost post) {
		this.post = post;
	}

	/**
	 * Replaces the post and, if the view exists, refreshes the card; the Twitter draft is rebuilt
	 * from the new post, discarding the user's edits, and its watcher updates the counter, while
	 * the Facebook draft is kept.
	 */
	public void update(AbstractPost post) {
		this.post = post;
		View view = getView();

		if (view != null) {
			ImageView pic = (ImageView) view.findViewById(R.id.article_pic_share);
			TextView title = (TextView) view.findViewById(R.id.title_text);
			TextView description = (TextView) view.findViewById(R.id.desc_text);
			TextView numSharesFacebook = (TextView) view.findViewById(R.id.facebookShares);
			TextView numSharesTwitter = (TextView) view.findViewById(R.id.twitterShares);
			EditText twitterContentEditText = (EditText) view.findViewById(R.id.twitterContent);
			String picUrl = post.getImageUrl(ImageDimensions.IMAGE_RATIO_1x1, pic.getWidth(), pic.getHeight());
			ImageLoader.getInstance().displayImage(picUrl, pic);
			title.setText(post.getTitle());

			if (post instanceof PostSummary) {
				description.setText(((PostSummary) post).getContentExcerpt());
			} else if (post instanceof Post) {
				description.setText(((Post) post).getContentPlain());
			}

			numSharesFacebook.setText(NumUtil.formatNum(post.getSharesFacebook()));
			numSharesTwitter.setText(NumUtil.formatNum(post.getSharesTwitter()));
			String contentFormat = getActivity().getResources().getString(R.string.twitter_message_format);
			twitterContent = String.format(contentFormat, post.getTitle(), post.getShortLink());
			twitterContentEditText.setText(twitterContent);
		}
	}

	private void shareToFacebook(AbstractPost post, String message) {
		FacebookPost facebookPost = new FacebookPost();
		facebookPost.setName(post.getTitle());
		// The picture is the entry in the post's image map under the large 1x1 dimension key.
		facebookPost.setPictureUrl(post.getImages().get(ImageDimensions.DIMEN_1x1_LARGE.getKey()));
		facebookPost.setLink(post.getLink());

		// A null or empty message is left out, so the post carries only the name, picture and
		// link.
		if (message != null && !message.equals("")) {
			facebookPost.setMessage(message);
		}

		((MainActivity) getActivity()).getFacebookClient().publish(facebookPost);
	}

	/**
	 * The draft is sent unchanged; the cast requires the hosting activity to be a MainActivity.
	 */
	private void shareToTwitter(String content) {
		((MainActivity) getActivity()).getTwitterClient().publish(content);
	}

	public int getParent() {
		return parent;
	}

	/**
	 * Takes effect the next time setViewState runs, on first view creation or when a panel button
	 * is clicked.
	 */
	public void setParent(int parent) {
		this.parent = parent;
	}
}
