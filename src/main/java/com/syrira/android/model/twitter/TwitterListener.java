/*
 * Callbacks for the Twitter login and publish flow, implemented by TwitterClient and by whatever
 * listener it forwards to.
 */
package com.syrira.android.model.twitter;

import android.net.Uri;

import twitter4j.Status;

public interface TwitterListener {

	public void onTwitterRequestLogin(Uri uri);

	public void onTwitterReceiveLogin(Uri uri);

	public void onTwitterLogin(String name);

	public void onTwitterLogout();

	public void onTwitterPublish(Status status);

	public void onTwitterError(Throwable e);
}
