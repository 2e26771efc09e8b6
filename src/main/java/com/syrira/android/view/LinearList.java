/*
 * LinearLayout whose WebView children are tracked in a WebViewRegister: setChildAt registers a
 * WebView it places, and limitChildren and setChildAt drop WebViews they remove. While attached,
 * local article-page broadcasts forward PAUSE and RESUME to the register. Detaching unregisters
 * the receiver and calls destroyAll on the register.
 */
package com.syrira.android.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.syrira.android.presenter.WebViewRegister;
import com.syrira.android.presenter.fragment.pages.ArticlePage;

/**
 * A simple class for a list of views that uses a LinearLayout as it's base
 * class. The most notable difference is that there is a method for limiting
 * children.
 */
public class LinearList extends LinearLayout {
    private final WebViewRegister register=new WebViewRegister();
    private BroadcastReceiver receiver;
    public LinearList(Context context) {
        super(context);
    }

    public LinearList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LinearList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        receiver=new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final ArticlePage.PageStatus status=(ArticlePage.PageStatus) intent.getSerializableExtra(ArticlePage.KEY_STATUS);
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
        IntentFilter filter=new IntentFilter(ArticlePage.ACTION_ARTICLE_PAGE);
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, filter);
    }
    
    @Override
    protected void onDetachedFromWindow() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
        receiver=null;
        // destroyAll runs after the receiver is gone, so no pause or resume can arrive for the
        // destroyed web views.
        register.destroyAll();
        super.onDetachedFromWindow();
    }
    
    /**
     * Returns a child if it exists and matches the specified class otherwise it
     * returns null.
     * 
     * @param index
     *            index of the child
     * @param matchClass
     *            the class to match
     * @return child or null
     */
    public <T> T getMatchingChild(int index, Class<T> matchClass) {
        // getChildAt gives null for an index out of range, and isInstance(null) is false, so both
        // an out-of-range index and a wrong type return null.
        View c = getChildAt(index);
        if (!matchClass.isInstance(c)) {
            c = null;
        }
        return matchClass.cast(c);
    }

    public void limitChildren(int childLimit) {
        // Removes children from the end one at a time, e.g. 5 children with a limit of 3 removes
        // index 4 and then index 3; a limit of 0 or less empties the list.
        while (getChildCount() > childLimit) {
            int i = getChildCount() - 1;
            View child=getChildAt(i);
            if(child instanceof WebView)
                register.remove((WebView) child);
            removeViewAt(i);
        }
    }
    
    public WebViewRegister getRegister() {
        return register;
    }
    
    public void setChildAt(View v,int index) {
        View origChild=getChildAt(index);
        // The old WebView is dropped from the register even when it is v itself; the registration
        // at the end adds it back.
        if(origChild instanceof WebView)
            register.remove((WebView) origChild);
        if(origChild!=v) {
            // An index at or past the end appends instead, e.g. with 2 children setChildAt(v, 5)
            // puts v at index 2.
            if(index<getChildCount()) {
                removeViewAt(index);
                addView(v,index);
            } else {
                addView(v);
            }
        }
        if(v instanceof WebView)
            register.registerAndResume((WebView) v);
    }
}
