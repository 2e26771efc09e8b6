package com.syrira.android.model.facebook;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;
import com.syrira.android.SyriraApp;
import com.syrira.android.phoenix.R;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps the Facebook session for one Activity. It handles login and logout, revoking the app's
 * permissions, and publishing feed posts. The host Activity must forward onSaveInstanceState,
 * onActivityResult, onStart and onStop to this class.
 */
public class FacebookClient {

	private static final String TAG = "FacebookClient";

	// Keys for the Saved Instance Bundle 
	private static final String FACEBOOK_PUBLISH_UI = "facebookPublishUi";
	private static final String FACEBOOK_PENDING_PUBLISH_LOGIN = "facebookPendingPublishLogin";
	private static final String FACEBOOK_PENDING_PUBLISH_KEY = "facebokPendingPublishReauthorization";
	private static final String FACEBOOK_POST = "facebookPost";
	
	// Keys for the Shared Preferences 
	private static final String FACEBOOK_PREFERENCES = "FacebookPreferences";
	private static final String FACEBOOK_PREF_KEY_LINKED = "isLinked";
	private static final String FACEBOOK_PREF_KEY_LINKED_USERNAME = "linkedUserName";
	private static final String FACEBOOK_PREF_KEY_POST = "facebookPost";
	
	// Values for the Saved Instance Bundle 
	private static final int FACEBOOK_PUBLISH_UI_BUILTIN = 0;
	private static final int FACEBOOK_PUBLISH_UI_CUSTOM = 1;
	
	
	private static final List<String> FACEBOOK_READ_PERMISSIONS = Arrays.asList("email");
	private static final List<String> FACEBOOK_PUBLISH_PERMISSIONS = Arrays.asList("publish_actions");

	// Listener to updates from the Facebook Client
	private FacebookListener listener;

	// Listener to status changes on the Facebook Session
	private FacebookStatusListener facebookStatusListener = new FacebookStatusListener();

	// Parent Activity
	private Activity parentActivity;

	
	/**
	 * Constructor
	 * 
	 * @param activity
	 * @param savedInstanceState
	 */
	public FacebookClient(Activity activity, Bundle savedInstanceState) {
		this.parentActivity = activity;

		Session session = Session.getActiveSession();
		if (session == null) {
			if (savedInstanceState != null) {
				session = Session.restoreSession(activity,
						null, 
						facebookStatusListener,
						savedInstanceState);
			}
			if (session == null) {
				String appId = getFacebookAppId();
				session = new Session.Builder(activity).setApplicationId(
						appId).build();
			}
			Session.setActiveSession(session);
		}
		
		// Pending login or reauthorization flows can outlive the Activity. Restoring these values
		// lets call() finish the queued post once the session reopens.
		if (savedInstanceState != null) {
			// We get from SavedInstanceState the things used by the Facebook Client that are not stored persistently in the Session
			int publishUi = savedInstanceState.getInt(FACEBOOK_PUBLISH_UI);
			facebookStatusListener.setPublishUi(publishUi);
			boolean pendingPublishLogin = savedInstanceState.getBoolean(FACEBOOK_PENDING_PUBLISH_LOGIN);
			facebookStatusListener.setPendingPublishLogin(pendingPublishLogin);
			boolean pendingPublishReauthorization = savedInstanceState.getBoolean(FACEBOOK_PENDING_PUBLISH_KEY, false);
			facebookStatusListener.setPendingPublishReauthorization(pendingPublishReauthorization);
			FacebookPost post = (FacebookPost) savedInstanceState.getSerializable(FACEBOOK_POST);
			facebookStatusListener.setFacebookPost(post);
		}
		
		// A previously linked account is reopened when the client is created, so the user stays
		// logged in across launches.
		if (isLinked()) {
			login();
		}
	}

	
	/**
	 * This has to be called during the handling on onSaveInstanceState() in the activity that uses this class
	 * 
	 * @param outState
	 */
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt(FACEBOOK_PUBLISH_UI, facebookStatusListener.getPublishUi());
		outState.putBoolean(FACEBOOK_PENDING_PUBLISH_LOGIN, facebookStatusListener.isPendingPublishLogin());
		outState.putBoolean(FACEBOOK_PENDING_PUBLISH_KEY, facebookStatusListener.isPendingPublishReauthorization());
		outState.putSerializable(FACEBOOK_POST, facebookStatusListener.getFacebookPost());
	}


	/**
	 * This has to be called during the handling on OnActivityResult() in the activity that uses this class
	 * 
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// This relies on the active session that the constructor or login() installed.
		Session.getActiveSession().onActivityResult(parentActivity, requestCode, resultCode, data);
	}

	
	/**
	 * This has to be called during the activities onStart()
	 * 
	 */
	public void onStart() {
		// The callback is registered only between onStart and onStop, so session changes outside
		// that window do not reach call().
		Session.getActiveSession().addCallback(facebookStatusListener);
	}
	
	
	/** 
	 * This has to be called during the activities onStop()
	 * 
	 */
	public void onStop() {
		Session.getActiveSession().removeCallback(facebookStatusListener);
	}
	
	
	/**
	 * Has a linked Facebook Account
	 * 
	 * @return
	 */
	public static boolean isLinked() {
		SharedPreferences prefs = SyriraApp.getContext().getSharedPreferences(FACEBOOK_PREFERENCES, Activity.MODE_PRIVATE);
		return prefs.getBoolean(FACEBOOK_PREF_KEY_LINKED, false);
	}


	/**
	 * Retrieve the stored username from the preferences
	 * 
	 * @return
	 */
	public static String getLinkedUserName() {
		SharedPreferences prefs = SyriraApp.getContext().getSharedPreferences(FACEBOOK_PREFERENCES, Activity.MODE_PRIVATE);
		
		String fallback = null;
		// The "unknown user" fallback applies only while linked. An unlinked account with no
		// stored name returns null.
		if(isLinked()) fallback = SyriraApp.getContext().getResources()
				.getString(R.string.network_user_unknown);
		return prefs.getString(FACEBOOK_PREF_KEY_LINKED_USERNAME, fallback);
	}
	
	
	/**
	 * Is logged in the Facebook Session
	 * 
	 * @return
	 */
	public static boolean isLoggedIn() {
		Session session = Session.getActiveSession();
		// This assumes an active session exists. The constructor always sets one.
		return session.isOpened();
	}
	
	
	/** 
	 * Sets a listener which will be notified of login/logout/publish events
	 * 
	 * @param listener
	 */
	public void setFacebookListener(FacebookListener listener) {
		this.listener = listener;
	}

	
	/**
	 * Starts the Facebook login
	 * 
	 */
	public void login() {
		Session session = Session.getActiveSession();
		// A closed session cannot be opened again, so it is replaced with a new one built from the
		// app id.
		if (session == null || session.isClosed()) {
			String appId = getFacebookAppId();
			session = new Session.Builder(parentActivity).setApplicationId(appId).build();
			Session.setActiveSession(session);
		}

		if (!session.isOpened()) {
			// Only read permissions are requested at login. The publish permission is requested
			// separately in publish() when a post needs it.
			session.openForRead(new Session.OpenRequest(parentActivity)
					.setCallback(facebookStatusListener)
					.setPermissions(FACEBOOK_READ_PERMISSIONS));
		}
	}


	/** 
	 * Starts the Facebook logout
	 * 
	 */
	public void logout() {
		// This runs even when no session was open, so the link flag is always cleared here, and
		// before the listener hears of the logout, since it reads the flag. A null name removes the
		// stored user name, so getLinkedUserName then returns null.
		facebookStatusListener.saveLinkInfo(false, null);
		Session session = Session.getActiveSession();
		if (session != null && session.isOpened()) {
			// Revoking is queued while the session is still open, because the DELETE request is
			// built against this session before its token is cleared.
			unlink();
			session.closeAndClearTokenInformation();
			if (listener != null) {
				listener.onFacebookLogout();
			}
		}
	}


	/** 
	 * Unlinking a Facebook app is different than merely logging out.
	 * Unlinking deletes the permissions this app was granted by the user.
	 * 
	 */
	private void unlink() {
		Session session = Session.getActiveSession();
		if (session != null) {
			Bundle params = new Bundle();
			params.putString("permissions", "");

			Request.Callback callback = new Request.Callback() {
				@Override
				public void onCompleted(Response response) {
					// To check whether the unlinking succeeded:
					// response.getError() == null 
					FacebookRequestError error = response.getError();
					if (error != null && listener != null) {
						listener.onFacebookError(error);
					}
				}
			};

			// The Graph API endpoint is the same for getting, setting and deleting permissions.
			Request request = new Request(session, "me/permissions", params,
					HttpMethod.DELETE, callback);
			RequestAsyncTask task = new RequestAsyncTask(request);
			task.execute();
		}
	}

	
	/**
	 * Starts the publishing of a new post to the users Facebook timeline
	 * 
	 * @param post
	 */
	public void publish(final FacebookPost post) {
		// This is set before any early return. After a reauthorization, call() uses it to choose
		// between publish() and publishDialog().
		facebookStatusListener.setPublishUi(FACEBOOK_PUBLISH_UI_CUSTOM);

		Session session = Session.getActiveSession();
		if (session != null) {
			
			if (!isLoggedIn()) {
				// We have to log in to Facebook first
				facebookStatusListener.setPendingPublishLogin(true);
				facebookStatusListener.setFacebookPost(post);
				login();
			} else {
				// we are logged in already
				List<String> permissions = session.getPermissions();
				// An empty required list always counts as a subset, so no reauthorization would be
				// requested.
				if (!isSubsetOf(FACEBOOK_PUBLISH_PERMISSIONS, permissions)) {
					// Make sure we request those permissions if the user has not granted them yet
					facebookStatusListener.setPendingPublishReauthorization(true);
					facebookStatusListener.setFacebookPost(post);
					Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(
							parentActivity, FACEBOOK_PUBLISH_PERMISSIONS);
					session.requestNewPublishPermissions(newPermissionsRequest);
				} else {
					// Build the post bundle for the feed request

					Bundle postParams = new Bundle();
					postParams.putString("name", post.getName());
					postParams.putString("caption", post.getCaption());
					postParams.putString("description", post.getDescription());
					postParams.putString("link", post.getLink());
					postParams.putString("picture", post.getPictureUrl());
					// Only the direct feed request sends a message. publishDialog() leaves it out.
					postParams.putString("message", post.getMessage());

					Request.Callback callback = new Request.Callback() {
						@Override
						public void onCompleted(Response response) {
							FacebookRequestError error = response.getError();
							if (error != null) {
								if (listener != null) {
									listener.onFacebookError(error);
								}
							} else {
								// When there is no error, the response is expected to carry a
								// graph object with an "id" field.
								JSONObject graphResponse = response.getGraphObject().getInnerJSONObject(); 
								String postId = null;
								try {
									postId = graphResponse.getString("id");
									if (listener != null) {
										listener.onFacebookPublish(postId);
									}
								} catch (JSONException e) {
									// A missing id is only logged, and the listener gets neither a
									// publish nor an error callback.
									Log.i(TAG, "JSON error " + e.getMessage());
								}
							}
						}
					};

					Request request = new Request(session, "me/feed", postParams,
							HttpMethod.POST, callback);
					RequestAsyncTask task = new RequestAsyncTask(request);
					task.execute();
				}
			}
		}
	}

	
	private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
		for (String string : subset) {
			if (!superset.contains(string)) {
				return false;
			}
		}
		return true;
	}


	/**
	 * Returns the Facebook Application ID
	 * 
	 * @return
	 */
	private String getFacebookAppId() {
		return parentActivity.getResources().getString(R.string.facebook_app_id);
	}


	/**
	 * Opens a Facebook feed web dialog to publish the given FacebookPost
	 * 
	 * @param post
	 */
	public void publishDialog(final FacebookPost post) {
		facebookStatusListener.setPublishUi(FACEBOOK_PUBLISH_UI_BUILTIN);

		Bundle params = new Bundle();
		params.putString("name", post.getName());
		params.putString("caption", post.getCaption());
		params.putString("description", post.getDescription());
		params.putString("link", post.getLink());
		params.putString("picture", post.getPictureUrl());

		WebDialog.FeedDialogBuilder builder = new WebDialog.FeedDialogBuilder(parentActivity, Session.getActiveSession(), params);
		builder.setOnCompleteListener(new WebDialog.OnCompleteListener() {
			@Override
			public void onComplete(Bundle values, FacebookException error) {
				if (error == null) {
					// check for publication canceled
					String postId = values.getString("post_id");
					// A cancelled dialog returns no post_id, and the listener is not called.
					if (postId != null) {
						if (listener != null) {
							listener.onFacebookPublish(postId);
						}
					}
				} else {
					if (listener != null) {
						listener.onFacebookException(error);
					}
				}
			}
		});
		WebDialog feedDialog = builder.build();
		feedDialog.show();
	}

	/**
	 * This inner class is responsible for reacting to changes in the FacebookSession.
	 *
	 */
	private class FacebookStatusListener implements Session.StatusCallback {
		
		/**
		 * This holds FACEBOOK_PUBLISH_UI_BUILTIN or FACEBOOK_PUBLISH_UI_CUSTOM. It defaults to 0,
		 * which is BUILTIN.
		 */
		private int publishUi;
		private boolean pendingPublishLogin;
		private boolean pendingPublishReauthorization;
		/**
		 * This is the post waiting for a login or reauthorization to finish. It may be null after
		 * a restore.
		 */
		private FacebookPost facebookPost;
		
		public int getPublishUi() {
			return publishUi;
		}

		public void setPublishUi(int publishUi) {
			this.publishUi = publishUi;
		}

		public boolean isPendingPublishLogin() {
			return pendingPublishLogin;
		}

		public void setPendingPublishLogin(boolean pendingPublishLogin) {
			this.pendingPublishLogin = pendingPublishLogin;
		}

		public boolean isPendingPublishReauthorization() {
			return pendingPublishReauthorization;
		}

		public void setPendingPublishReauthorization(boolean pendingPublishReauthorization) {
			this.pendingPublishReauthorization = pendingPublishReauthorization;
		}

		public FacebookPost getFacebookPost() {
			return facebookPost;
		}

		public void setFacebookPost(FacebookPost facebookPost) {
			this.facebookPost = facebookPost;
		}
		
		private void requestUserInfoAndReportLogin() {
			// make request to the /me API
			Request.executeMeRequestAsync(Session.getActiveSession(),
					new Request.GraphUserCallback() {
						// callback after Graph API response with user object
						@Override
						public void onCompleted(GraphUser user, Response response) {
							if (user != null) {
								String userName = user.getName();
								saveLinkInfo(true, userName); 
								if (listener != null) {
									listener.onFacebookLogin(user.getName());
								}
							} else {
								// The /me request returned no user. The account is still marked as
								// linked, under a placeholder name.
								String userName = parentActivity.getResources().getString(R.string.network_user_unknown);
								saveLinkInfo(true, userName); 
								if (listener != null) {
									listener.onFacebookLogin(userName);
								}
							}
						}
					});
		}


		/**
		 * apply() writes asynchronously, but isLinked() reads the in-memory value right away.
		 */
		private void saveLinkInfo(boolean isLinked, String userName) {
			SharedPreferences prefs = SyriraApp.getContext().getSharedPreferences(FACEBOOK_PREFERENCES, Activity.MODE_PRIVATE);
		
		    SharedPreferences.Editor prefsEditor = prefs.edit();
		    prefsEditor.putBoolean(FACEBOOK_PREF_KEY_LINKED, isLinked);
		    prefsEditor.putString(FACEBOOK_PREF_KEY_LINKED_USERNAME, userName);
		    prefsEditor.apply();
		}
		
		
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			if (state == SessionState.OPENED) {
				requestUserInfoAndReportLogin();
				
				// The flag is cleared before publish() runs again, so this branch fires once per
				// pending post. If the publish permission is still missing, publish() starts a
				// reauthorization, which ends in OPENED_TOKEN_UPDATED.
				if (pendingPublishLogin == true) {
					pendingPublishLogin = false;
					FacebookClient.this.publish(facebookPost);
				}
				
			} else if (state == SessionState.OPENED_TOKEN_UPDATED) {
				if (pendingPublishReauthorization == true) {
					// Cleared before the publish attempt, so an attempt that still lacks the permission
					// and starts another request sets it again for the next token update.
					pendingPublishReauthorization = false;
					// If we need a reauthorization because of missing permissions, we publish depending on the initial UI choice
					if (publishUi == FACEBOOK_PUBLISH_UI_BUILTIN) {
						// BUILTIN is chosen only if publishDialog() ran after publish() left this
						// flag set.
						publishDialog(facebookPost);
					} else { // Assuming publishUi == UI_CUSTOM
						publish(facebookPost);
					}
				}
			} else if (state == SessionState.CLOSED_LOGIN_FAILED) { 
				if (listener != null) {
					listener.onFacebookException(exception);
				}
			}
		}
	}
}
