/*
 * Handles Facebook and Twitter callbacks on the main activity. A successful publish shows a toast
 * and tells the article pager screen that a share happened. Errors become toasts. Twitter login
 * requests open the authorisation URI, and callback URIs finish the login through the activity's
 * Twitter client. Login and logout callbacks do nothing here.
 */
package com.syrira.android.presenter.mainact;

import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.facebook.FacebookRequestError;
import com.syrira.android.model.facebook.FacebookListener;
import com.syrira.android.model.twitter.TwitterClient;
import com.syrira.android.model.twitter.TwitterListener;
import com.syrira.android.presenter.activity.MainActivity;

import twitter4j.Status;
import twitter4j.TwitterException;

public class MainActivitySharingHandler implements FacebookListener, TwitterListener {
    private MainActivity activity;

    public MainActivitySharingHandler(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * No action is needed here on login or logout for either network.
     */
    @Override
    public void onTwitterLogin(String userName) {
    }

    @Override
    public void onTwitterLogout() {
    }

    @Override
    public void onTwitterPublish(Status tweet) {
        Toast.makeText(activity, "Successfully shared to Twitter!", Toast.LENGTH_LONG).show();
        // Same notification as onFacebookPublish, so the article screen reacts the same way
        // whichever network the post went to.
        activity.getScreenHolder().getArticlePagerScreen().onShare();
    }

    @Override
    public void onTwitterError(Throwable e) {
        if (e instanceof TwitterException) {
            TwitterException twitterException = (TwitterException) e;
            // A duplicate-post error code gets its own message and no stack trace. Every other
            // failure prints the trace and shows the error text.
            if (twitterException.getErrorCode() == TwitterClient.EXCEPTION_CODE_DUPLICATE) {
                Toast.makeText(activity, "You already shared this on Twitter!",
                    Toast.LENGTH_LONG).show();
            } else {
                e.printStackTrace();
                Toast.makeText(activity,
                    "Twitter error: " + twitterException.getErrorMessage(), Toast.LENGTH_LONG)
                    .show();
            }
        } else {
            e.printStackTrace();
            Toast.makeText(activity, "Twitter error: " + e.getMessage(), Toast.LENGTH_LONG)
                .show();
        }
    }

    @Override
    public void onTwitterRequestLogin(Uri uri) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    @Override
    public void onTwitterReceiveLogin(Uri uri) {
        // The same filter as in the sharing screen: only a URI that starts with the callback URL
        // completes the login.
        if (uri != null && uri.toString().startsWith(TwitterClient.getCallbackUrl())) {
            activity.getTwitterClient().completeLogin(uri);
        }
    }

    @Override
    public void onFacebookLogin(String userName) {
    }

    @Override
    public void onFacebookLogout() {
    }

    @Override
    public void onFacebookPublish(String postId) {
        Toast.makeText(activity, "Successfully shared to Facebook!", Toast.LENGTH_LONG).show();
        activity.getScreenHolder().getArticlePagerScreen().onShare();
    }

    /**
     * Shows the exception's message, which can read "null" if the throwable carries none.
     */
    @Override
    public void onFacebookException(Throwable e) {
        Toast.makeText(activity, "Facebook error: " + e.getMessage(), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onFacebookError(FacebookRequestError error) {
        Toast.makeText(activity, "Facebook error: " + error.getErrorMessage(), Toast.LENGTH_LONG)
            .show();
    }

}
