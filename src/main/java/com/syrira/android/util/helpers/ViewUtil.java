/*
 * View helpers: process-unique view ids, sizing and positioning through layout params and
 * translation, a depth-first search for a WebView, one-shot animation end callbacks, and sizing a
 * VelocityGraph from dimension resources before rendering a post's velocity.
 */
package com.syrira.android.util.helpers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.webkit.WebView;

import com.syrira.android.model.pojo.AbstractPost;
import com.syrira.android.phoenix.R;
import com.syrira.android.util.Rectangle;
import com.syrira.android.view.VelocityGraph;

import java.util.concurrent.atomic.AtomicInteger;

public class ViewUtil {
    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);
    
    /**
     * Returns a new view id, unique within this process.
     */
    public static int generateViewId() {
        // If another thread changes the counter between get and compareAndSet, the loop retries.
        // Because of this, no two callers get the same id until the counter wraps after 0x00FFFFFF
        // ids.
        for (;;) {
            final int result = sNextGeneratedId.get();
            // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }
    
    /**
     * Expects the view to already have layout params. setLayoutParams, which requests a new
     * layout, is called only when the size actually changes.
     */
    public static void setWidth(View v, int w) {
        ViewGroup.LayoutParams params = v.getLayoutParams();
        if (params.width != w) {
            params.width = w;
            v.setLayoutParams(params);
        }
    }
    
    public static void setHeight(View v, int h) {
        ViewGroup.LayoutParams params = v.getLayoutParams();
        if (params.height != h) {
            params.height = h;
            v.setLayoutParams(params);
        }
    }
    
    public static void setSize(View v, int w, int h) {
        ViewGroup.LayoutParams params = v.getLayoutParams();
        if (params.height != h || params.width != w) {
            params.width = w;
            params.height = h;
            v.setLayoutParams(params);
        }
    }
    
    public static void setBounds(View v, Rectangle r) {
        // Position is applied as translation, so it offsets the view from wherever its parent lays
        // it out rather than moving its layout position.
        v.setTranslationX(r.x);
        v.setTranslationY(r.y);
        setSize(v, r.w, r.h);
    }
    
    public static WebView findWebview(ViewGroup g) {
        // The search is depth-first in child order, and the first WebView found at any nesting
        // depth is returned. It returns null if there is none.
        for (int i = 0; i < g.getChildCount(); ++i) {
            View v = g.getChildAt(i);
            if (v instanceof WebView) {
                return (WebView) v;
            } else if (v instanceof ViewGroup) {
                WebView w = findWebview((ViewGroup) v);
                if (w != null) {
                    return w;
                }
            }
        }
        return null;
    }

    public static void withEndAction(final ViewPropertyAnimator ani, final Runnable r) {
        ani.setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The listener is removed before r runs because a view's animator is reused, so
                // later animations on the same view would otherwise run r again.
                ani.setListener(null);
                r.run();
            }
        });
    }

    public static void renderVelocity(VelocityGraph graph, AbstractPost post) {
        if (graph != null) {
            graph.setVisibility(View.VISIBLE);
            String velocityStr = post.getVelocity().toString();
            Resources r = graph.getResources();
            float dpiScalingFactor = r.getDisplayMetrics().density;
            // Pixel dimensions divided by density give dp, truncated by the int cast, so 121 px at
            // density 2.0 gives 60.
            int w = (int)(r.getDimension(R.dimen.rising_velocity_graph_width) / dpiScalingFactor);
            int h = (int)(r.getDimension(R.dimen.rising_velocity_graph_height) / dpiScalingFactor);

            graph.renderVelocity(velocityStr, w, h);
        }
    }

    private ViewUtil() {}
}
