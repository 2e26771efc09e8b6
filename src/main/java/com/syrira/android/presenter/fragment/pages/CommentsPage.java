/*
 * Tracks three things: the comments URL, whether that URL is already in the WebView, and whether
 * the page is in view. It loads the URL at most once per post, and only while the page is in view.
 * populate, onPageIn and onPageOut all run their work through queue, and load is the one place
 * that loads the comments URL. The WebViewRegister follows the fragment's resume and pause, and is
 * told to destroyAll when the view goes.
 */
package com.syrira.android.presenter.fragment.pages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syrira.android.model.pojo.Post;
import com.syrira.android.phoenix.R;
import com.syrira.android.presenter.WebViewRegister;
import com.syrira.android.presenter.fragment.FragmentEx;

/**
 * The article pager's comments page: the post's comments URL in a WebView. The page is loaded
 * only when the comments page comes in, and the WebView runs only while the page is in.
 */
public class CommentsPage extends FragmentEx {

    private final WebViewRegister webViewRegister = new WebViewRegister();
    private String commentsUrl;
    /**
     * Cleared whenever a new URL arrives or the view is recreated, so the next load() fetches
     * again.
     */
    private boolean isLoaded;
    /**
     * Set by onPageIn and cleared by onPageOut and onDestroyView, so a recreated view starts out
     * of view.
     */
    private boolean isIn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_comments, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        WebView webView = getWebView();
        // Pages the comments link to open in the same view.
        webView.setWebViewClient(new WebViewClient());
        // A new view starts paused and unloaded; onPageIn resumes it and loads the stored URL.
        webViewRegister.registerAndPause(webView);
        isLoaded = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        webViewRegister.onResume();
    }

    @Override
    public void onPause() {
        // The register is paused before super, mirroring onResume, which resumes it after super.
        webViewRegister.onPause();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        webViewRegister.destroyAll();
        isIn = false;
        super.onDestroyView();
    }

    /**
     * Takes the comments of a newly loaded post. The previous post's comments are cleared, and the
     * new ones load at once if the page is in, else when it comes in.
     */
    public void populate(final Post post) {
        queue(new Runnable() {
            @Override
            public void run() {
                commentsUrl = post.getCommentsUrl();
                isLoaded = false;
                // The view is blanked at once, even while the page is out, so the previous post's
                // comments never show under the new post.
                getWebView().loadUrl("about:blank");
                // If populate runs while the page is in view, it loads immediately; if the page is
                // out, it only stores the URL, and the next onPageIn loads it.
                if (isIn) {
                    load();
                }
            }
        });
    }

    public void onPageIn() {
        queue(new Runnable() {
            @Override
            public void run() {
                isIn = true;
                webViewRegister.registerAndResume(getWebView());
                // A second onPageIn for the same post loads nothing more, since isLoaded stays
                // true until populate or a new view clears it.
                load();
            }
        });
    }

    public void onPageOut() {
        queue(new Runnable() {
            @Override
            public void run() {
                isIn = false;
                webViewRegister.registerAndPause(getWebView());
            }
        });
    }

    private void load() {
        // A null comments URL leaves the view blank and isLoaded false, so a URL that arrives
        // later still loads.
        if (!isLoaded && commentsUrl != null) {
            getWebView().loadUrl(commentsUrl);
            isLoaded = true;
        }
    }

    private WebView getWebView() {
        // Looked up on every call rather than cached, so it always refers to the view of the
        // current onCreateView.
        return (WebView) findViewById(R.id.comments_webview);
    }
}
