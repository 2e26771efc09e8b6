/*
 * Runs one step of the OAuth login as a task. With a null URI it fetches a request token and hands
 * the authentication URL to the listener; with a callback URI it exchanges the verifier for an
 * access token. The token, its secret and the linked screen name are kept in private
 * SharedPreferences, which the static helpers read and clear, so login state outlasts any
 * TwitterClient. onResult reports a login only when a screen name was obtained.
 */
package com.syrira.android.model.twitter;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;

import com.syrira.android.SyriraApp;
import com.syrira.android.util.AbstractErrorHandlingAsyncTask;

import twitter4j.TwitterException;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class TwitterLoginTask extends AbstractErrorHandlingAsyncTask<Uri, Void, String> {
	private static final String TWITTER_OAUTH_VERIFIER = "oauth_verifier";

	private TwitterClient client;
	private TwitterListener listener;

	private String screenName;

	TwitterLoginTask(TwitterClient client, TwitterListener listener) {
		this.client = client;
		this.listener = listener;
	}

	@Override
	protected String computeResult(Uri... params) throws Throwable {
		Uri uri = params[0];
		// Reset because startTwitterLogin leaves it unset. That null result keeps onResult from
		// reporting a login before the user has authorised the app.
		screenName = null;

		// If there is no URI, then we are attempting to start a login.
		if (uri == null) {
			if (isLinked() == false) {
				startTwitterLogin();
			} else {
				// Already linked: answers with the stored name without a network call, so onResult
				// reports a login straight away.
				return getLinkedUserName();
			}
		} else {
			completeTwitterLogin(uri);
		}

		return screenName;
	}

	private void startTwitterLogin() throws TwitterException {
		// An access token left from an earlier login (on a client that another one unlinked)
		// makes twitter4j refuse to ask for a request token.
		client.getTwitter().setOAuthAccessToken(null);
		// The callback URL is where the authentication page redirects. The token is stored on the
		// client because a later task, possibly started from another instance, needs it to finish
		// the login.
		RequestToken requestToken = client.getTwitter().getOAuthRequestToken(TwitterClient.getCallbackUrl());
		client.setRequestToken(requestToken);
		Uri uri = Uri.parse(requestToken.getAuthenticationURL());
		if (listener != null) {
			// Only hands the URL out; the login finishes when completeLogin is later called with
			// the redirect URI.
			listener.onTwitterRequestLogin(uri);
		}
	}

	private void completeTwitterLogin(Uri uri) throws TwitterException {
		// Create a new AccessToken from the Request Token and the oauth_verifier.
		String verifier = uri.getQueryParameter(TWITTER_OAUTH_VERIFIER);
		// Uses the request token saved by startTwitterLogin together with the verifier query
		// parameter; without that earlier step there is no request token to exchange.
		AccessToken accessToken = client.getTwitter().getOAuthAccessToken(client.getRequestToken(), verifier);

		// Save the login information to be restored the next time the app starts.
		saveLogin(accessToken);
		// Save the linked information so that Twitter can be used optimistically.
		saveLinkInfo(accessToken);
		screenName = accessToken.getScreenName();
	}

	/**
	 * Writes the token, its secret, the linked flag and the screen name in one apply, so a later
	 * TwitterPublishTask can rebuild the access token.
	 */
	public static void saveLogin(AccessToken accessToken) {
		SharedPreferences prefs = SyriraApp.getContext().getSharedPreferences(TwitterClient.TWITTER_PREFERENCES,
				Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		editor.putBoolean(TwitterClient.TWITTER_PREF_KEY_LOGGED_IN, true);
		editor.putString(TwitterClient.TWITTER_PREF_KEY_OAUTH_TOKEN, accessToken.getToken());
		editor.putString(TwitterClient.TWITTER_PREF_KEY_OAUTH_TOKEN_SECRET, accessToken.getTokenSecret());
		editor.putBoolean(TwitterClient.TWITTER_PREF_KEY_LINKED, true);
		editor.putString(TwitterClient.TWITTER_PREF_KEY_LINKED_USERNAME, accessToken.getScreenName());
		editor.apply();
	}

	/**
	 * Saves the link info which is just the username.
	 * 
	 * @param accessToken
	 */
	public static void saveLinkInfo(AccessToken accessToken) {
		SharedPreferences prefs = SyriraApp.getContext().getSharedPreferences(TwitterClient.TWITTER_PREFERENCES,
				Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		editor.putBoolean(TwitterClient.TWITTER_PREF_KEY_LINKED, true);
		editor.putString(TwitterClient.TWITTER_PREF_KEY_LINKED_USERNAME, accessToken.getScreenName());
		editor.apply();
	}

	/**
	 * Resets all five keys, covering both login and link state; clearLinkInfo resets only the last
	 * two.
	 */
	public static void clearLogin() {
		SharedPreferences prefs = SyriraApp.getContext().getSharedPreferences(TwitterClient.TWITTER_PREFERENCES,
				Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		editor.putBoolean(TwitterClient.TWITTER_PREF_KEY_LOGGED_IN, false);
		editor.putString(TwitterClient.TWITTER_PREF_KEY_OAUTH_TOKEN, null);
		editor.putString(TwitterClient.TWITTER_PREF_KEY_OAUTH_TOKEN_SECRET, null);
		editor.putBoolean(TwitterClient.TWITTER_PREF_KEY_LINKED, false);
		editor.putString(TwitterClient.TWITTER_PREF_KEY_LINKED_USERNAME, null);
		editor.apply();
	}

	public static void clearLinkInfo() {
		SharedPreferences prefs = SyriraApp.getContext().getSharedPreferences(TwitterClient.TWITTER_PREFERENCES,
				Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		editor.putBoolean(TwitterClient.TWITTER_PREF_KEY_LINKED, false);
		editor.putString(TwitterClient.TWITTER_PREF_KEY_LINKED_USERNAME, null);
		editor.apply();
	}

	@Override
	protected void onResult(String screenName) {
		if ((listener != null) && (screenName != null)) {
			listener.onTwitterLogin(screenName);
		}
	}

	@Override
	protected void onError(Throwable throwable) {
		if (listener != null) {
			listener.onTwitterError(throwable);
		}
	}

	/**
	 * Each of these reads returns false or null when the preferences have never been written, for
	 * example on first run.
	 */
	public static boolean isLoggedIn() {
		return SyriraApp.getContext().getSharedPreferences(TwitterClient.TWITTER_PREFERENCES, Context.MODE_PRIVATE)
				.getBoolean(TwitterClient.TWITTER_PREF_KEY_LOGGED_IN, false);
	}

	public static boolean isLinked() {
		return SyriraApp.getContext().getSharedPreferences(TwitterClient.TWITTER_PREFERENCES, Context.MODE_PRIVATE)
				.getBoolean(TwitterClient.TWITTER_PREF_KEY_LINKED, false);
	}

	public static String getLinkedUserName() {
		return SyriraApp.getContext().getSharedPreferences(TwitterClient.TWITTER_PREFERENCES, Context.MODE_PRIVATE)
				.getString(TwitterClient.TWITTER_PREF_KEY_LINKED_USERNAME, null);
	}
}
