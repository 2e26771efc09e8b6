/*
 * Shows one gallery item inside a GalleryActivity pager: the page index comes from the arguments
 * set by init, and the item itself is looked up from the activity. The display depends on the
 * content source. youtube embeds go into a WebView that either restores saved state or loads
 * rewritten embed URLs. gif or instagram sources render the image URL in an HTML page inside a
 * centred WebView. Anything else loads into an ImageView. The caption stays on one line until
 * expanded, with the expanded flag kept in the arguments bundle, and back either collapses the
 * caption or finishes the activity. The WebView is paused and resumed with the fragment lifecycle
 * and through onVisibilityChanged.
 */
package com.syrira.android.presenter.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrira.android.model.HtmlPage;
import com.syrira.android.model.pojo.GalleryInfo;
import com.syrira.android.phoenix.R;
import com.syrira.android.presenter.activity.GalleryActivity;
import com.syrira.android.view.WebViewEx;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Locale;

public class GalleryEntryFragment extends Fragment implements View.OnClickListener {
	public static final String KEY_WEBVIEW = "gallery_item_webview";
	public static final String KEY_GALLERY_INDEX = "gallery_item_index";
	/**
	 * Kept in the arguments bundle rather than in a field, so back and expandCaption share the
	 * state through getArguments.
	 */
	public static final String KEY_TEXT_EXPANDED = "text_expanded";
    /**
     * Looked up in every onCreateView, even when the WebView stays hidden, so the lifecycle
     * forwarding below always has a target once the view exists.
     */
    private WebViewEx webview;

	/**
	 * Requires init to have stored the index and the host to be a GalleryActivity.
	 */
	public GalleryInfo.Item getGalleryItem() {
		GalleryActivity a = (GalleryActivity)getActivity();
		return a.getEntry(getArguments().getInt(KEY_GALLERY_INDEX));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.fragment_gallery_entry, container, false);

		// Initialize vars
		final GalleryInfo.Item item = this.getGalleryItem();
		final ImageView pic = (ImageView)v.findViewById(R.id.gallery_entry_pic);
        webview = (WebViewEx)v.findViewById(R.id.gallery_entry_webview);
		final View textContainer = v.findViewById(R.id.gallery_text_container);
		final TextView titleText = (TextView)v.findViewById(R.id.gallery_entry_title);
		final TextView entryText = (TextView)v.findViewById(R.id.gallery_entry_text);
		final TextView creditText = (TextView)v.findViewById(R.id.gallery_credit_text);
		final View expandButton = v.findViewById(R.id.gallery_entry_expand_button);
		// The back button belongs to the activity layout, not to this page, so each page's
		// onCreateView reassigns its listener; see onClick.
		final View backButton = ((Activity)inflater.getContext()).findViewById(R.id.gallery_entry_back_button);
		final String title = item.getTitle();
		final String desc = item.getDescription();
		final String credit = item.getCredit();
		final String contentSource = item.getContentSource();
		final String content = item.getContent();

		// if it's from an embed source
		if (contentSource != null && contentSource.toLowerCase(Locale.US).contains("youtube")) {
            webview.setVisibility(View.VISIBLE);
			pic.setVisibility(View.GONE);

			// initialize the webview
			this.initWebView(this.webview, savedInstanceState, content);
        }
		else if (contentSource != null && (contentSource.toLowerCase(Locale.US).contains("gif") || contentSource.toLowerCase(Locale.US).contains("instagram"))) {
			webview.setVisibility(View.VISIBLE);
			pic.setVisibility(View.GONE);

			// Init the styling for the webview
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)webview.getLayoutParams();
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
			params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			webview.setLayoutParams(params);
			webview.setBackgroundColor(Color.BLACK);

			// The URL is HTML-escaped before it goes into the attribute, so quotes or ampersands
			// in it cannot break the markup.
			String src = "<img src=\"" + TextUtils.htmlEncode(item.getImageUrl()) + "\" style=\"display:block;margin-left:auto;margin-right:auto;\">";
			HtmlPage page = new HtmlPage("header_gallery.html", "footer_standard.html", src);
			// The base URL lets relative references in the header and footer resolve; the content
			// is passed as UTF-8 HTML.
			webview.loadDataWithBaseURL("http://news.example", page.getDocumentContent(), "text/html", "UTF-8", null);
		} else {
			webview.setVisibility(View.GONE);
			pic.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().displayImage(item.getImageUrl(), pic);
		}
		titleText.setText(title);
		entryText.setText(desc);
		creditText.setText(Html.fromHtml(credit));
		// An empty description and an empty title hide the whole caption; an empty description
		// alone keeps the title but hides the expand button, since there is nothing to expand.
		if (desc.isEmpty()) { // the title may be all there is
			if (title.isEmpty()) {
				textContainer.setVisibility(View.GONE);
			} else { // the title is all, no expansion needed
				expandButton.setVisibility(View.GONE);
			}
		}

		// set listeners
		expandButton.setOnClickListener(this);
		textContainer.setOnClickListener(this);
		backButton.setOnClickListener(this);
		creditText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String[] creditWords = Html.fromHtml(credit).toString().split(" ");
				if (creditWords.length > 1) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("http://instagram.com/" + creditWords[1].replace("@", "") + "/"));
					startActivity(intent);
				}
			}
		});

		return v;
	}

	@Override
	public void onPause() {
		// The WebView is paused here even when it is hidden, because every page creates one.
		webview.onPause();
		super.onPause();
	}


    @Override
    public void onResume() {
        super.onResume();
        this.webview.onResume();
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// This saved state is what initWebView restores instead of reloading; a non-empty bundle
		// takes the restore branch there.
		this.webview.saveState(outState);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Used only for youtube sources. Both clients are set before any load, so the first page
	 * already uses them.
	 */
	private void initWebView(WebViewEx webview, Bundle savedInstanceState, String content) {

		webview.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}
		});

		webview.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {

				// Make sure the activity allows the dialog
				if (getActivity() != null && !getActivity().isFinishing()) {
					String appName = getActivity().getResources().getString(R.string.app_name);
					// The dialog is not cancelable, so the only way out is OK, which confirms the
					// JsResult.
					new AlertDialog.Builder(getActivity()).setTitle(appName).setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							result.confirm();
						}
					}).setCancelable(false).create().show();
				}

				return true;
			};

			@Override
			public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {

				// Make sure the activity allows the dialog
				if (getActivity() != null && !getActivity().isFinishing()) {
					String appName = getActivity().getResources().getString(R.string.app_name);
					// OK confirms and Cancel cancels the JsResult; unlike the alert dialog, this
					// one is not set non-cancelable.
					new AlertDialog.Builder(getActivity()).setTitle(appName).setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							result.confirm();
						}
					}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							result.cancel();
						}
					}).create().show();
				}

				return true;
			};

			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
			}
		});

		// fill some requested initial vars
		if (savedInstanceState != null && !savedInstanceState.isEmpty()) {
			webview.restoreState(savedInstanceState);
		} else {
			// Appends rel=0&showinfo=0 after each embed id. For example, youtube.com/embed/abc_1
			// becomes youtube.com/embed/abc_1?rel=0&showinfo=0; the captured id stops at the first
			// character that is not a letter, digit, underscore or hyphen.
			String regexFind = "youtube\\.com\\/embed\\/([a-zA-Z0-9_-]+)";
			String regexReplace = "youtube.com/embed/$1?rel=0&showinfo=0";
			String s = content.replaceAll(regexFind, regexReplace);
			webview.loadDataWithBaseURL("http://news.example", new HtmlPage("header_gallery.html", "footer_standard.html", s).getDocumentContent(), "text/html", "UTF-8", null);
		}

		// transparent background
		webview.setBackgroundColor(Color.TRANSPARENT);
	}

	/**
	 * Returns this so it can be chained after construction. It reuses an existing arguments bundle
	 * and always resets the caption flag to collapsed.
	 */
	public GalleryEntryFragment init(int position) {
		Bundle args = getArguments();
		if (args == null) {
			args = new Bundle();
			setArguments(args);
		}
		args.putInt(KEY_GALLERY_INDEX, position);
		args.putBoolean(KEY_TEXT_EXPANDED, false);
		return this;
	}

	public void back() {
		// When the caption is expanded, back collapses it to a single line and shows the expand
		// button again, staying on the page; only a collapsed caption finishes the activity.
		if (getArguments().getBoolean(KEY_TEXT_EXPANDED)) {
			getArguments().putBoolean(KEY_TEXT_EXPANDED, false);
			View expandButton = getView().findViewById(R.id.gallery_entry_expand_button);
			expandButton.setVisibility(View.VISIBLE);
			((TextView)getView().findViewById(R.id.gallery_entry_text)).setSingleLine(true);
		} else {
			this.getActivity().finish();
		}
	}

	public void expandCaption() {
		// Sets the flag that back checks, hides the button, and lets the caption text wrap onto
		// several lines.
		View expandButton = getView().findViewById(R.id.gallery_entry_expand_button);
		getArguments().putBoolean(KEY_TEXT_EXPANDED, true);
		expandButton.setVisibility(View.GONE);
		((TextView)getView().findViewById(R.id.gallery_entry_text)).setSingleLine(false);
	}

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.gallery_entry_back_button) {
            // The back button is the activity's, and the page that made its view last set this
            // listener, so the press goes to the page on screen.
            GalleryActivity a = (GalleryActivity) getActivity();
            ((GalleryEntryFragment) a.getEntryFragment(((ViewPager) a.findViewById(R.id.gallery_pager)).getCurrentItem())).back();
        } else if (id == R.id.gallery_entry_expand_button || id == R.id.gallery_text_container) {
            this.expandCaption();
        }
    }

    /**
     * Lets a caller pause the WebView of a page that is off-screen but still resumed in the pager;
     * the null checks cover calls made before onCreateView has run.
     */
    public void onVisibilityChanged(boolean visible) {
        if (!visible) {
            if (this.webview != null) {
                this.webview.onPause();
            }
        } else {
            if (this.webview != null) {
                this.webview.onResume();
            }
        }
    }
}
