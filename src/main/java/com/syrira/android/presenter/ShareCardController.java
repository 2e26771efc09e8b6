/*
 * Flips a card between a front view and a share view, and inside the share view switches between a
 * network selection panel and one compose panel per network. The constructor wires click and text
 * listeners for every ShareMode constant and starts on the selection panel. open() fills the share
 * view from a PostSummary, resets it to the selection panel and flips it in. A panel's share
 * button runs that mode's share() and then clicks the close button, which flips back. The post
 * field is set by populate() and read by the share handlers. Every view lookup goes through
 * shareCard.
 */
package com.syrira.android.presenter;

import android.text.Editable;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrira.android.model.facebook.FacebookPost;
import com.syrira.android.model.pojo.PostSummary;
import com.syrira.android.phoenix.R;
import com.syrira.android.presenter.activity.MainActivity;
import com.syrira.android.util.constants.ImageDimensions;
import com.syrira.android.util.helpers.NumUtil;
import com.syrira.android.util.helpers.ViewUtil;
import com.syrira.android.util.listeners.TextWatcherAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;

public class ShareCardController {

    /**
     * Root of every view lookup and the source of the Activity context.
     */
    private final View shareCard;
    private final View frontCard;

    /**
     * Null until populate() runs; share buttons ignore clicks while it is null.
     */
    private PostSummary post;

    public ShareCardController(View shareCard, View frontCard) {
        this.shareCard = shareCard;
        this.frontCard = frontCard;

        applyListeners();

        // Only the selection panel is visible at first. SELECT has no char limit, so the count
        // refresh inside show() does nothing here.
        show(ShareMode.SELECT);
    }

    private void applyListeners() {
        // One listener is shared by every mode's back button, and it always returns to the
        // selection panel.
        View.OnClickListener backListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show(ShareMode.SELECT);
            }
        };

        for (final ShareMode m : ShareMode.values()) {
            int id = m.selectionBtnId;
            // An id of 0 means the mode has no such control. SELECT has 0 for all of them, so it
            // gets no button listeners.
            if (id > 0) {
                findViewById(id).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        show(m);
                    }
                });
            }
            id = m.backBtnId;
            if (id > 0) {
                findViewById(id).setOnClickListener(backListener);
            }
            id = m.shareBtnId;
            if (id > 0) {
                findViewById(id).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (post != null) {
                            // After publishing, the close button's own listener is reused to flip
                            // back to the front card.
                            m.share(ShareCardController.this);
                            findViewById(R.id.close).performClick();
                        }
                    }
                });
            }
            // Only modes with a positive limit get a watcher (here just TWITTER, 140), which
            // refreshes the remaining count after every edit.
            if (m.charLimit > 0) {
                EditText contentText = (EditText) findViewById(m.contentId);
                contentText.addTextChangedListener(new TextWatcherAdapter() {
                    @Override
                    public void afterTextChanged(Editable s) {
                        updateCharCountView(m);
                    }
                });
            }
        }
        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
    }

    public void populate(PostSummary post) {
        this.post = post;

        ImageView pic = (ImageView) findViewById(R.id.article_pic_share);
        // The picture view's size at call time is passed so a 1x1 image URL can be chosen for it.
        int picW = pic.getWidth();
        int picH = pic.getHeight();
        String picUrl = post.getImageUrl(ImageDimensions.IMAGE_RATIO_1x1, picW, picH);
        ImageLoader.getInstance().displayImage(picUrl, pic);

        setText(R.id.title_text, post.getTitle());
        setText(R.id.desc_text, post.getContentExcerpt());

        // Share counts are formatted by NumUtil into each network's count view.
        String shareCountFacebook = NumUtil.formatNum(post.getSharesFacebook());
        setText(ShareMode.FACEBOOK.shareCountId, shareCountFacebook);
        String shareCountTwitter = NumUtil.formatNum(post.getSharesTwitter());
        setText(ShareMode.TWITTER.shareCountId, shareCountTwitter);

        String msg = getActivity().getString(R.string.twitter_message_format);
        // The format resource takes the title and then the short link. Setting this text in the
        // EditText fires its watcher, so the remaining count updates too.
        msg = String.format(msg, post.getTitle(), post.getShortLink());
        setText(ShareMode.TWITTER.contentId, msg);
    }

    /**
     * Reopening always starts at the selection panel. The flip is two halves, each lasting
     * card_flip_time_half.
     */
    public void open(PostSummary post) {
        populate(post);
        show(ShareMode.SELECT);

        final int duration = getActivity().getResources()
                .getInteger(R.integer.card_flip_time_half);

        // The share card is hidden during the first half, so only the front is seen turning
        // edge-on to -90.
        shareCard.setVisibility(View.INVISIBLE);
        ViewPropertyAnimator flip1 = frontCard.animate().rotationY(-90).setDuration(duration);
        ViewUtil.withEndAction(flip1, new Runnable() {
            @Override
            public void run() {
                frontCard.setVisibility(View.INVISIBLE);

                shareCard.setVisibility(View.VISIBLE);
                // The share card starts edge-on at 90 and turns to 0, which continues the front's
                // turn as one flip.
                shareCard.setRotationY(90);

                ViewPropertyAnimator flip2 = shareCard.animate().rotationY(0).setDuration(duration);
                ViewUtil.withEndAction(flip2, new Runnable() {
                    @Override
                    public void run() {
                        // The front becomes GONE only after the flip ends; until then INVISIBLE
                        // keeps its space in the layout.
                        frontCard.setVisibility(View.GONE);
                    }
                });
            }
        });
    }

    /**
     * Mirrors open(): the share card turns to 90 and the front comes back from -90. The post field
     * is left as is.
     */
    private void close() {
        final int duration = getActivity().getResources()
                .getInteger(R.integer.card_flip_time_half);

        frontCard.setVisibility(View.INVISIBLE);
        ViewPropertyAnimator flip1 = shareCard.animate().rotationY(90).setDuration(duration);
        ViewUtil.withEndAction(flip1, new Runnable() {
            @Override
            public void run() {
                shareCard.setVisibility(View.INVISIBLE);

                frontCard.setVisibility(View.VISIBLE);
                frontCard.setRotationY(-90);

                ViewPropertyAnimator flip2 = frontCard.animate().rotationY(0).setDuration(duration);
                ViewUtil.withEndAction(flip2, new Runnable() {
                    @Override
                    public void run() {
                        shareCard.setVisibility(View.GONE);
                    }
                });
            }
        });
    }

    /**
     * Exactly one panel ends up VISIBLE and all the others GONE. The count is refreshed only for
     * the mode being shown.
     */
    private void show(ShareMode mode) {
        for (ShareMode m : ShareMode.values()) {
            int vis = View.GONE;
            if (m == mode) {
                vis = View.VISIBLE;
                updateCharCountView(mode);
            }
            findViewById(m.viewId).setVisibility(vis);
        }
    }

    private View findViewById(int id) {
        return shareCard.findViewById(id);
    }

    private void setText(int id, CharSequence text) {
        TextView tv = (TextView) findViewById(id);
        tv.setText(text);
    }

    private MainActivity getActivity() {
        // The share card must sit in a MainActivity; any other context throws ClassCastException
        // here.
        return (MainActivity) shareCard.getContext();
    }

    private void updateCharCountView(ShareMode mode) {
        if (mode.charLimit > 0) {
            EditText contentText = (EditText) findViewById(mode.contentId);
            // Remaining = limit - length, with no clamping. For example, 150 characters against
            // 140 shows "-10".
            String countStr = Integer.toString(mode.charLimit - contentText.length());
            setText(mode.charCountId, countStr);
        }
    }

    /**
     * Each constant bundles the view ids of its panel and controls, plus a character limit; 0
     * means absent. The default share() does nothing, so SELECT never publishes.
     */
    public static enum ShareMode {
        SELECT(R.id.network_selection, 0,                           0, 0,                   0,                       0,                       0,                   0),

        FACEBOOK(R.id.facebook,        R.id.facebookButton,         R.id.facebookShares,     R.id.facebookContent,   R.id.facebookBackButton, R.id.facebookShareButton, 0,                  0){
            @Override
            public void share(ShareCardController controller) {
                PostSummary post = controller.post;

                // The picture is taken from the images map under the large 1x1 key, not the sized
                // URL shown on the card.
                String picUrl = post.getImages().get(ImageDimensions.DIMEN_1x1_LARGE.getKey());
                FacebookPost fbpost = new FacebookPost();
                fbpost.setName(post.getTitle());
                fbpost.setPictureUrl(picUrl);
                fbpost.setLink(post.getLink());
                EditText contentText = (EditText) controller.findViewById(contentId);
                Editable e = contentText.getText();
                // The message is set only when the user typed something; otherwise the post goes
                // out without one.
                if (e != null && e.length() > 0) {
                    fbpost.setMessage(e.toString());
                }

                controller.getActivity().getFacebookClient().publish(fbpost);
            }
        },
        TWITTER(R.id.twitter,          R.id.twitterButton,          R.id.twitterShares,      R.id.twitterContent,    R.id.twitterBackButton,  R.id.twitterShareButton,  R.id.twitterCharacters, 140) {
            @Override
            public void share(ShareCardController controller) {
                EditText contentText = (EditText) controller.findViewById(contentId);
                // Publishes the compose field as it stands, including the prefilled title and link
                // unless the user edited them.
                String message = contentText.getText().toString();
                controller.getActivity().getTwitterClient().publish(message);
            }
        },
        ;

        public final int viewId;
        public final int selectionBtnId;
        public final int shareCountId;
        public final int contentId;
        public final int backBtnId;
        public final int shareBtnId;
        public final int charCountId;
        public final int charLimit;

        ShareMode(int viewId, int selectionBtnId, int shareCountId, int contentId, int backBtnId,
                  int shareBtnId, int charCountId, int charLimit) {
            this.viewId = viewId;
            this.selectionBtnId = selectionBtnId;
            this.shareCountId = shareCountId;
            this.contentId = contentId;
            this.backBtnId = backBtnId;
            this.shareBtnId = shareBtnId;
            this.charCountId = charCountId;
            this.charLimit = charLimit;
        }

        public void share(ShareCardController controller) {
            // do nothing by default
        }
    }
}
