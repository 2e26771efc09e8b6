/*
 * View for one gallery item: it inflates a layout with title, description, credit, an image and a
 * web view, and setGalleryItem shows either the item's HTML content in the web view or its image
 * in the ImageView. While attached, it listens for local article-page broadcasts and forwards
 * PAUSE and RESUME to a WebViewRegister. The register is also handed the web view whenever content
 * is loaded or cleared.
 */
package com.syrira.android.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrira.android.model.HtmlPage;
import com.syrira.android.model.pojo.GalleryInfo;
import com.syrira.android.phoenix.R;
import com.syrira.android.presenter.WebViewRegister;
import com.syrira.android.presenter.fragment.pages.ArticlePage;
import com.syrira.android.util.ArticleProcessor;
import com.syrira.android.util.constants.MashConstants;

import java.util.Locale;

public class GalleryItemView extends FrameLayout {
    public static final String TWITTER_WIDGET_SCRIPT = "<script async src=\"https://platform.twitter.com/widgets.js\"></script>";
    
    private TextView titleText;
    private TextView descriptionText;
    private TextView creditText;
    private ImageView imageView;
    private WebViewEx webview;
    private GalleryInfo.Item item;
    
    private WebViewRegister register = new WebViewRegister();
    private BroadcastReceiver receiver;

    public GalleryItemView(Context context) {
        super(context);
        init(context,null);
    }
    public GalleryItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public GalleryItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // inflate attaches the layout to this frame, so the lookups below find the children inside
        // it.
        View v = inflate(context, R.layout.view_gallery_item, this);
        webview = (WebViewEx)v.findViewById(R.id.gallery_webview);
        imageView = (ImageView)v.findViewById(R.id.gallery_pic);
        titleText = (TextView)v.findViewById(R.id.gallery_title_text);
        descriptionText = (TextView)v.findViewById(R.id.gallery_description_text);
        creditText = (TextView)v.findViewById(R.id.gallery_credit_text);
        
        ArticleProcessor.prepWebView(webview);
    }
    
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A new receiver is made on each attach and registered with the LocalBroadcastManager, so
        // only broadcasts sent through that manager are seen.
        receiver=new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final ArticlePage.PageStatus status = (ArticlePage.PageStatus)intent.getSerializableExtra(ArticlePage.KEY_STATUS);
                switch(status) {
                case PAUSE:
                    register.onPause();
                    break;
                case RESUME:
                    register.onResume();
                    break;
                default:
                    break;
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter(ArticlePage.ACTION_ARTICLE_PAGE);
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, intentFilter);
    }
    
    @Override
    protected void onDetachedFromWindow() {
        // Unregisters the same instance created at attach, which stops pause/resume forwarding
        // once the view leaves the window.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
        receiver = null;
        super.onDetachedFromWindow();
    }
    
    public void setGalleryItem(GalleryInfo.Item item) {
        this.item = item;
        onGalleryItemChange();
    }
    
    private void onGalleryItemChange() {
        // A null item hides all three text views and clears the web view; the image is cleared but
        // its view is left visible by setWebViewContent(null).
        if (item == null) {
            setText(titleText, null);
            setText(descriptionText, null);
            setText(creditText, null);
            setWebViewContent(null);
            imageView.setImageDrawable(null);
        } else {
            setText(titleText, item.getTitleHtml());
            setText(descriptionText, item.getDescriptionHtml());
            setText(creditText, item.getCredit());

            String cs = item.getContentSource();
            // Starting from an empty string lets the contains checks run when the content source
            // is null; such an item falls through to the image-URL test and then to plain content.
            String csl = "";
            if(cs != null) {
                csl = cs.toLowerCase(Locale.US);
            }
            // The checks are case-insensitive because of the Locale.US lowercasing; a source
            // containing "twitter" gets TWITTER_WIDGET_SCRIPT appended to its content.
            if (csl.contains("twitter")) {
                setWebViewContent(item.getContent() + TWITTER_WIDGET_SCRIPT);
            } else if (csl.contains("image")||ArticleProcessor.isImage(item.getImageUrl())) {
                // Clearing the web view first also makes the ImageView visible before the image
                // loads into it; a source containing "gif" uses the GIF loader.
                setWebViewContent(null);
                if (csl.contains("gif")) {
                    ArticleProcessor.displayImageGif(imageView, item.getImageUrl());
                } else {
                    ArticleProcessor.displayImage(imageView, item.getImageUrl());
                }
            } else {
                setWebViewContent(item.getContent());
            }
        }
    }
    
    private void setWebViewContent(String content) {
        if (content != null &&!content.isEmpty()) {
            // The content is wrapped between MashConstants.HEADER and FOOTER before loading, and
            // the web view is registered and resumed so that later broadcasts reach it.
            HtmlPage post=new HtmlPage(MashConstants.HEADER,MashConstants.FOOTER,content);
            webview.loadData(post.getDocumentContent(), "text/html", "UTF-8");
            register.registerAndResume(webview);
            webview.setVisibility(VISIBLE);
            imageView.setVisibility(GONE);
        } else {
            // Loading an empty document clears the previous item's page, and registerAndPause
            // keeps the hidden web view known to the register.
            webview.loadData("", "text/html", "UTF-8");
            register.registerAndPause(webview);
            webview.setVisibility(GONE);
            imageView.setVisibility(VISIBLE);
        }
    }
    
    private void setText(TextView tv, String text) {
        // Blank or whitespace-only text hides the view without clearing it, so the old text stays
        // set but unseen; other text is converted to spans by ArticleProcessor.toSpans.
        if (text != null && !text.trim().isEmpty()) {
            CharSequence spanned = ArticleProcessor.toSpans(text);
            tv.setText(spanned);
            tv.setVisibility(VISIBLE);
        } else {
            tv.setVisibility(GONE);
        }
    }
}
