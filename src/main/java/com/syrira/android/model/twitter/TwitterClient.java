/*
 * Drives Twitter account linking and status posting for a screen. It builds a twitter4j client
 * from consumer credentials held in app resources. It starts TwitterLoginTask either to fetch a
 * request token or to exchange the callback URI for an access token, and starts TwitterPublishTask
 * to post. Both tasks are given this object as their listener, so their results pass through its
 * callback methods, which forward them to the registered listener. A publish requested while
 * unlinked is remembered, a login is started, and onTwitterLogin retries it; this pending state
 * survives recreation through onSaveInstanceState and the constructor's Bundle.
 */
package com.syrira.android.model.twitter;

import android.net.Uri;
import android.os.Bundle;

import com.syrira.android.SyriraApp;
import com.syrira.android.phoenix.R;

import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Twitter login and publish.
 */
public class TwitterClient implements TwitterListener {
	public static final String TWITTER_PREFERENCES = "TwitterPreferences";

	public static final String TWITTER_PREF_KEY_LOGGED_IN = "loggedIn";
	public static final String TWITTER_PREF_KEY_OAUTH_TOKEN = "oauthToken";
	public static final String TWITTER_PREF_KEY_OAUTH_TOKEN_SECRET = "oauthTokenSecret";
	public static final String TWITTER_PREF_KEY_LINKED = "isLinked";
	public static final String TWITTER_PREF_KEY_LINKED_USERNAME = "linkedUserName";
	public static final String KEY_PENDING_PUBLISH_LOGIN = "pendingPublishLogin";
	public static final String KEY_PENDING_PUBLISH_MESSAGE = "pendingPublishMessage";

	public static final int EXCEPTION_CODE_DUPLICATE = 187;

	private static final String TWITTER_CALLBACK_URL = "oauth://syrira";
	
	private TwitterListener listener;

	private Twitter twitter;
	/**
	 * Static, so a request token stored by the instance that started login can still be read by a
	 * new instance that completes it, for example after the screen holding the first instance is
	 * recreated.
	 */
	private static RequestToken requestToken;

	private boolean pendingPublishLogin;

	private String pendingPublishMessage;

	public TwitterClient(Bundle savedInstanceState) {
		ConfigurationBuilder configurationBuilder = new ConfigurationBuilder();
		configurationBuilder.setOAuthConsumerKey(getConsumerKey());
		configurationBuilder.setOAuthConsumerSecret(getConsumerSecret());
		Configuration configuration = configurationBuilder.build();

		TwitterFactory factory = new TwitterFactory(configuration);
		twitter = factory.getInstance();

		// Restores a publish that was waiting on login when the previous instance saved its state;
		// with no Bundle the flag stays false and the message null.
		if (savedInstanceState != null) {
			pendingPublishLogin = savedInstanceState.getBoolean(KEY_PENDING_PUBLISH_LOGIN);
			pendingPublishMessage = savedInstanceState.getString(KEY_PENDING_PUBLISH_MESSAGE);
		}
	}

	public void onSaveInstanceState(Bundle outState) {
		outState.putBoolean(KEY_PENDING_PUBLISH_LOGIN, pendingPublishLogin);
		outState.putString(KEY_PENDING_PUBLISH_MESSAGE, pendingPublishMessage);
	}

	public void setTwitterListener(TwitterListener listener) {
		this.listener = listener;
	}

	public static String getConsumerKey() {
		return SyriraApp.getContext().getResources().getString(R.string.twitter_consumer_key);
	}

	public static String getConsumerSecret() {
		return SyriraApp.getContext().getResources().getString(R.string.twitter_consumer_secret);
	}

	public void login() {
		TwitterLoginTask loginTask = new TwitterLoginTask(this, this);
		// A one-element array holding null, so computeResult sees params[0] == null and starts a
		// new login rather than completing one.
		loginTask.execute(new Uri[1]);
	}

	public void completeLogin(Uri uri) {
		TwitterLoginTask loginTask = new TwitterLoginTask(this, this);
		loginTask.execute(uri);
	}

	/**
	 * Example: publish("hi") while unlinked stores "hi" and starts a login. Once onTwitterLogin
	 * fires with the link saved, it calls publish again, which now takes the last branch and
	 * clears the pending flag.
	 */
	public void publish(String message) {
		if ((message == null) || (message.length() == 0)) {
			Exception exception = new Exception("Message cannot be blank!");
			if (listener != null) {
				listener.onTwitterError(exception);
			}
		} else if (isLinked() == false) {
			pendingPublishLogin = true;
			pendingPublishMessage = message;
			login();
		} else {
			pendingPublishLogin = false;
			TwitterPublishTask publishTask = new TwitterPublishTask(this, this);
			publishTask.execute(message);
		}
	}

	/**
	 * Drops the access token before shutting the twitter4j instance down, then clears the stored
	 * token and link keys. After that, isLinked returns false and the next publish starts a login.
	 */
	public void logout() {
		twitter.setOAuthAccessToken(null);
		twitter.shutdown();
		TwitterLoginTask.clearLogin();
		TwitterLoginTask.clearLinkInfo();
		if (listener != null) {
			listener.onTwitterLogout();
		}
	}

	public boolean isLoggedIn() {
		return TwitterLoginTask.isLoggedIn();
	}

	public static boolean isLinked() {
		return TwitterLoginTask.isLinked();
	}

	public static String getLinkedUserName() {
		return TwitterLoginTask.getLinkedUserName();
	}

	public RequestToken getRequestToken() {
		return requestToken;
	}

	public void setRequestToken(RequestToken p_requestToken) {
		requestToken = p_requestToken;
	}

	public Twitter getTwitter() {
		return twitter;
	}

	public static String getCallbackUrl() {
		return TWITTER_CALLBACK_URL;
	}

	@Override
	public void onTwitterLogin(String name) {
		if (listener != null) {
			listener.onTwitterLogin(name);
		}
		// Replays the message saved by publish. The forward above runs first, so the listener
		// learns of the login before the publish task starts.
		if (pendingPublishLogin) {
			publish(pendingPublishMessage);
		}
	}

	@Override
	public void onTwitterLogout() {
		if (listener != null) {
			listener.onTwitterLogout();
		}
	}

	@Override
	public void onTwitterPublish(Status status) {
		if (listener != null) {
			listener.onTwitterPublish(status);
		}
	}

	@Override
	public void onTwitterError(Throwable e) {
		if (listener != null) {
			listener.onTwitterError(e);
		}
	}

	@Override
	public void onTwitterRequestLogin(Uri uri) {
		if (listener != null) {
			listener.onTwitterRequestLogin(uri);
		}
	}

	@Override
	public void onTwitterReceiveLogin(Uri uri) {
		if (listener != null) {
			listener.onTwitterReceiveLogin(uri);
		}
	}
}
