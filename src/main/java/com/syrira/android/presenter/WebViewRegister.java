/*
 * Keeps WebViews in two disjoint sets, running and paused, so their pause and resume follow the
 * host's lifecycle. Running views are resumed and paused along with the host. Paused views stay
 * paused until they are registered as running again. destroyAll destroys both sets and empties
 * them.
 */
package com.syrira.android.presenter;

import android.webkit.WebView;

import java.util.HashSet;
import java.util.Set;

public class WebViewRegister {

    private final Set<WebView> pausedWebViews = new HashSet<WebView>();
    private final Set<WebView> runningWebViews = new HashSet<WebView>();

    /**
     * Host state, so a view registered as running while the host is paused waits for onResume.
     */
    private boolean isRunning;

    public void onResume() {
        isRunning = true;
        for (WebView w : runningWebViews) {
            w.onResume();
        }
    }

    public void onPause() {
        isRunning = false;
        for (WebView w : runningWebViews) {
            w.onPause();
        }
    }

    public void destroyAll() {
        isRunning = false;
        for (WebView w : pausedWebViews) {
            w.destroy();
        }
        for (WebView w : runningWebViews) {
            w.destroy();
        }
        pausedWebViews.clear();
        runningWebViews.clear();
    }

    public void remove(WebView w) {
        // Pauses the view and then drops it from both sets; it is not destroyed.
        registerAndPause(w);
        pausedWebViews.remove(w);
    }

    public void registerAndResume(WebView w) {
        if (w != null) {
            // Registering a view already in the target set is a no-op, so repeated calls don't
            // resume or pause it twice.
            if (!runningWebViews.contains(w)) {
                pausedWebViews.remove(w);
                runningWebViews.add(w);
                if (isRunning) {
                    w.onResume();
                }
            }
        }
    }

    public void registerAndPause(WebView w) {
        if (w != null) {
            if (!pausedWebViews.contains(w)) {
                runningWebViews.remove(w);
                pausedWebViews.add(w);
                w.onPause();
            }
        }
    }
}
