/*
 * Posts one status using the stored login. computeResult rebuilds the access token from
 * SharedPreferences, sets it on the client's shared twitter4j instance and calls updateStatus.
 * onResult or onError then passes the outcome to the listener.
 */
package com.syrira.android.model.twitter;

import android.content.Context;
import android.content.SharedPreferences;

import com.syrira.android.SyriraApp;
import com.syrira.android.util.AbstractErrorHandlingAsyncTask;

import twitter4j.auth.AccessToken;

public class TwitterPublishTask extends AbstractErrorHandlingAsyncTask<String, Void, twitter4j.Status> {

	private TwitterClient client;
	private TwitterListener listener;

	TwitterPublishTask(TwitterClient client, TwitterListener listener) {
		this.client = client;
		this.listener = listener;
	}

	@Override
	protected twitter4j.Status computeResult(String... params) throws Throwable {
		// Only the first argument is posted; TwitterClient passes exactly one message.
		String message = params[0];

		AccessToken accessToken = loadAccessToken();
		// Set on every publish because logout and startTwitterLogin clear the token on this same
		// Twitter instance.
		client.getTwitter().setOAuthAccessToken(accessToken);

		return client.getTwitter().updateStatus(message);
	}

	private AccessToken loadAccessToken() {
		SharedPreferences prefs = SyriraApp.getContext().getSharedPreferences(TwitterClient.TWITTER_PREFERENCES,
				Context.MODE_PRIVATE);
		String token = prefs.getString(TwitterClient.TWITTER_PREF_KEY_OAUTH_TOKEN, "");
		String tokenSecret = prefs.getString(TwitterClient.TWITTER_PREF_KEY_OAUTH_TOKEN_SECRET, "");
		return new AccessToken(token, tokenSecret);
	}

	@Override
	protected void onResult(twitter4j.Status status) {
		if (listener != null) {
			listener.onTwitterPublish(status);
		}
	}

	@Override
	protected void onError(Throwable throwable) {
		if (listener != null) {
			listener.onTwitterError(throwable);
		}
	}
}
