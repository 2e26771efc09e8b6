package com.syrira.android.model.facebook;

import com.facebook.FacebookRequestError;

/**
 * Listener interface which will be called on Facebook events
 * 
 */
public interface FacebookListener {
	
	/**
	 * The user has been logged out of Facebook
	 */
	public void onFacebookLogout();
	
	
	/** 
	 * The user has been logged into Facebook 
	 * 
	 * @param name The username of the logged in user
	 */
	public void onFacebookLogin(String name);
	
	/** A Publish attempt was finished successfully
	 * 
	 * @param postId Facebook Id of the new post
	 */
	public void onFacebookPublish(String postId);
	
	/**
	 * An Exception occurred during a Facebook action
	 * 
	 * @param exception
	 */
	public void onFacebookException(Throwable exception);
	
	/**
	 * There was a Facebook API error 
	 * 
	 * @param error
	 */
	public void onFacebookError(FacebookRequestError error);
	
}
