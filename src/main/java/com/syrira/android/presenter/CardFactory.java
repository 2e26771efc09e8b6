/*
 * Builds and fills feed card views. A card is a FeedTier container layout with the tier's front
 * layout added as a child. createBlankCard makes an empty card; populateCard fills it from a
 * PostSummary with the image, channel, title and share count, plus an optional time-ago label and
 * velocity graph. applyListeners wires its clicks, and addShareCard and resetCardFlip manage a
 * share panel added beside the front.
 */
package com.syrira.android.presenter;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrira.android.model.pojo.PostSummary;
import com.syrira.android.phoenix.R;
import com.syrira.android.presenter.fragment.pages.FeedPage;
import com.syrira.android.util.constants.ImageDimensions;
import com.syrira.android.util.feed.FeedTier;
import com.syrira.android.util.helpers.DateUtil;
import com.syrira.android.util.helpers.NumUtil;
import com.syrira.android.util.helpers.ViewUtil;
import com.syrira.android.view.VelocityGraph;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Date;

public class CardFactory {

    public static final String TAG_KEY_TIER = "tab_pos";
    public static final String TAG_KEY_SUMMARY = "summary";
    public static final String TAG_KEY_LISTVIEW_POS = "feed_pos";
    public static final String TAG_KEY_SUMMARY_LIST = "summary_list";
    public static final String TAG_KEY_SUMMARY_LIST_POS = "list_pos";

    /**
     * Inflates and fills a card in one step without a parent, so the container gets no layout
     * params from a parent; only the NEW tier gets the time-ago label, and the graph is drawn only
     * if the layout contains one, at fixed dimension-resource sizes.
     */
    @Deprecated
    public static View createSimpleCard(LayoutInflater inflater,
                                        PostSummary summary, FeedTier tier) {

        ViewGroup card = (ViewGroup) inflater.inflate(tier.layoutContainer, null,
                false);
        card.addView(inflater.inflate(tier.layoutFront, card, false));

        ImageView pic = (ImageView) card.findViewById(R.id.article_pic);
        TextView channel = (TextView) card.findViewById(R.id.channel_text);
        TextView title = (TextView) card.findViewById(R.id.title_text);
        TextView numShares = (TextView) card.findViewById(R.id.num_shares_text);

        // The picture has only just been inflated and has not been laid out, so its width and
        // height are 0 when the image URL is built.
        String picUrl = summary.getImageUrl(ImageDimensions.IMAGE_RATIO_16x9, pic.getWidth(), pic.getHeight());
        ImageLoader.getInstance().displayImage(picUrl, pic);

        channel.setText(summary.getChannel());
        title.setText(summary.getTitle());
        numShares.setText(NumUtil.formatNum(summary.getSharesTotal()));

        if (tier == FeedTier.NEW) {
            TextView shares = (TextView) card.findViewById(R.id.shares_text);
            Date date = new Date(summary.getPostDate().getTime());
            String dateText = DateUtil.timeAgo(date, DateUtil.FORMAT_SHORT);
            // The label reads "Shares / " followed by the short time-ago text.
            shares.setText("Shares" + " / " + dateText);
        }

        VelocityGraph graph = (VelocityGraph) card
                .findViewById(R.id.velocity_graph);
        if (graph != null) {
            Resources r = inflater.getContext().getResources();
            int w = r.getDimensionPixelSize(R.dimen.rising_velocity_graph_width);
            int h = r.getDimensionPixelSize(R.dimen.rising_velocity_graph_height);
            String velocityStr = summary.getVelocity().toString();
            graph.renderVelocity(velocityStr, w, h);
        }

        return card;
    }

    public static View createBlankCard(LayoutInflater inflater, ViewGroup parent,
                                       FeedTier tier) {
        // Inflated against the parent with attachToRoot false, so the container gets the parent's
        // layout params without being added to it.
        ViewGroup card = (ViewGroup) inflater.inflate(tier.layoutContainer, parent,
                false);
        card.addView(inflater.inflate(tier.layoutFront, card, false));
        // The tag records the FeedPage view type CARD on the card root.
        card.setTag(FeedPage.FeedViewType.CARD);

        return card;

    }

    /**
     * Fills a card that has the same view ids as one from createBlankCard. hasDate adds the
     * time-ago label. A non-null graphRegister means the layout must contain a velocity graph,
     * which is registered and resumed before it is rendered; with null, the graph is left alone.
     */
    public static void populateCard(View card, boolean hasDate,
                                    PostSummary summary, WebViewRegister graphRegister) {

        ImageView pic = (ImageView) card.findViewById(R.id.article_pic);
        TextView channel = (TextView) card.findViewById(R.id.channel_text);
        TextView title = (TextView) card.findViewById(R.id.title_text);
        TextView numShares = (TextView) card.findViewById(R.id.num_shares_text);

        // The image URL is sized from the picture's current layout size; on a card that has not
        // been laid out yet, both values are 0.
        int picw = pic.getWidth();
        int pich = pic.getHeight();
        String picUrl = summary.getImageUrl(ImageDimensions.IMAGE_RATIO_16x9, picw, pich);
        ImageLoader.getInstance().displayImage(picUrl, pic);

        channel.setText(summary.getChannel());
        title.setText(summary.getTitle());
        numShares.setText(NumUtil.formatNum(summary.getSharesTotal()));

        if (hasDate) {
            TextView shares = (TextView) card.findViewById(R.id.shares_text);
            String dateText = DateUtil
                    .timeAgo(new Date(summary.getPostDate().getTime()), DateUtil.FORMAT_SHORT);
            shares.setText("Shares" + " / " + dateText);
        }

        if (graphRegister != null) {
            VelocityGraph graph = (VelocityGraph) card
                    .findViewById(R.id.velocity_graph);
            graphRegister.registerAndResume(graph);
            ViewUtil.renderVelocity(graph, summary);
        }
    }

    public static void applyListeners(View card,
                                      View.OnClickListener cardListener, View.OnClickListener shareListener) {
        // The card front and the share button get separate listeners.
        card.findViewById(R.id.feed_front).setOnClickListener(cardListener);
        card.findViewById(R.id.share_button).setOnClickListener(shareListener);
    }

    /**
     * Inflates the share panel into the card and tags it with its controller, so the controller
     * can be read back from the view. The panel is added as a further child after the front, and
     * the controller is returned.
     */
    public static ShareCardController addShareCard(LayoutInflater inflater,
                                                  ViewGroup card) {
        View share = inflater.inflate(R.layout.fragment_social_share, card, false);
        View cardFront = card.findViewById(R.id.feed_front);
        ShareCardController ctr = new ShareCardController(share, cardFront);
        share.setTag(ctr);
        card.addView(share);

        return ctr;
    }

    /**
     * Undoes a flip: hides the share panel and shows the front with no Y rotation; the card must
     * contain a view with id social_share.
     */
    public static void resetCardFlip(View card) {
        View share = card.findViewById(R.id.social_share);
        View cardFront = card.findViewById(R.id.feed_front);

        share.setVisibility(View.GONE);
        cardFront.setVisibility(View.VISIBLE);
        cardFront.setRotationY(0);
    }

    public static View createFakeAd(LayoutInflater inflater) {
        return inflater.inflate(R.layout.view_fake_ad, null, false);
    }

    /**
     * The private constructor leaves only the static methods.
     */
    private CardFactory() {
    }
}
