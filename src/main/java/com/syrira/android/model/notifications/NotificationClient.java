package com.syrira.android.model.notifications;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.syrira.android.SyriraApp;

import java.io.IOException;
import java.sql.Timestamp;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Encapsulate GCM registration and unregistration.
 */
public class NotificationClient {

	private static final String NOTIFICATIONS_FIRST_RUN = "notificationsFirstRun";
	private static final String NOTIFICATIONS_QUEUED_SUBSCRIBED = "notificationsQueuedSubscribed";
	private static final String NOTIFICATIONS_SUBSCRIBED = "isSubscribed";
	
	private static final String NOTIFICATION_PREFERENCES = "NotificationPreferences";
	private static final String NOTIFICATIONS_REG_ID = "notificationsRegID";
	private static final String PROPERTY_APP_VERSION = "appVersion";

	private static final String PROPERTY_ON_SERVER_EXPIRATION_TIME = "onServerExpirationTimeMs";
	/**
	 * Default lifespan (7 days) of a registration until it is considered expired.
	 */
	public static final long REGISTRATION_EXPIRY_TIME_MS = 1000 * 60 * 60 * 24 * 7;

	private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	static final String TAG = "NotificationClient";

	/**
	 * Process-wide instance. The context given on the first getInstance call is kept for its
	 * lifetime.
	 */
	private static NotificationClient mInstance;

	private GoogleCloudMessaging mGCM;
	private NotificationListener mListener;
	private Context mContext;

	private String mRegid;

	/**
	 * Singleton class 
	 */
	private NotificationClient(Context context) {
		mContext = context;
	}

	/**
	 * Registers if not already registered.
	 */
	public void init() {
		// mGCM must be set before registerBackground or cancelNotifications run.
		// registerBackground re-creates it if it is still null.
		mGCM = GoogleCloudMessaging.getInstance(mContext);
		// This can also clear the subscribed flag and queue a subscription as side effects.
		mRegid = getStoredRegistrationId(mContext);

		// Empty means never registered, or the stored ID was dropped because the app version
		// changed or the ID expired.
		if (mRegid.length() == 0) {
			// Not registered.
			Log.v(TAG, "Registration ID empty, starting registerBackground");
			registerBackground();
		
		} else {
			Log.v(TAG, "Registration ID found");
			
			// A subscription that failed or was queued earlier is retried here once an ID exists.
			if (isQueuedSubscribed()) {
				Log.v(TAG, "QueuedSubscription found in init, requesting notifications");
				requestNotifications();
			}
			
			// Already registered. Update listener.
			if (mListener != null) {
				Log.v(TAG, "Informing listener that registration is successful");
				mListener.onRegistered();
			}
		}
		
		Log.v(TAG,"Is Subscribed: " + isSubscribed());
		Log.v(TAG,"Registration ID: " + mRegid);
	}

	public void setNotificationListener(NotificationListener listener) {
		mListener = listener;
	}

	/**
	 * Subscribe to Notifications
	 */
	public void requestNotifications() {

		new AsyncTask<Void, Void, Integer>() {
			@Override
			protected Integer doInBackground(Void... params) {
				// Stays 400 when the request throws, so any exception ends as not subscribed and
				// queued.
				int response = HttpStatus.SC_BAD_REQUEST;

				HttpClient httpclient = new DefaultHttpClient();
				// mRegid is put into the URL path. The callers in this class invoke this only
				// after an ID has been loaded or registered.
				HttpPut httpput = new HttpPut("https://api.example/v1/users/{0}/subscribe".replace("{0}", mRegid));

				try {
					HttpResponse httpResponse = httpclient.execute(httpput);
					response = httpResponse.getStatusLine().getStatusCode();

					Log.v(TAG, "Response code: " + response);
				} catch (ClientProtocolException e) {
					Log.v(TAG, "Subscribe Fail: " + e.getMessage());
				} catch (IOException e) {
					Log.v(TAG, "Subscribe Fail: " + e.getMessage());
				} finally {
					httpclient.getConnectionManager().shutdown();
				}

				return response;
			}

			protected void onPostExecute(Integer result) {
				// Only a 200 counts as subscribed. The queued flag is then set to the inverse, so
				// a failed PUT is retried at the next init or registration.
				saveIsSubscribed(result == HttpStatus.SC_OK);
				saveIsQueuedSubscribed(!isSubscribed());

				if (mListener != null) {
					mListener.onRequestNotification();
				}
			};

		}.execute(null, null, null);
	}
	
	/**
	 * Unregister to Notifications
	 */
	public void cancelNotifications() {

		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				boolean success = false;
				
				try {
					mGCM.unregister();
					success = true;
				} catch (IOException e) {
					Log.v(TAG, "Unsubscribe Fail: " + e.getMessage());
				}
				
				Log.v(TAG, "Unsubscribe successful: " + success);
				return success;
			}

			protected void onPostExecute(Boolean result) {
				// The subscribed flag is cleared only when unregister succeeded.
				saveIsSubscribed(!result);

				if (mListener != null) {
					mListener.onCancelNotification();
				}

				// Re-registering and the error toast both happen only while a listener is set.
				if (mListener != null) {
					if (result == true) {
						// Clear the old registration and register again
						saveRegistrationId("");
						registerBackground();
					} else {
						// Toast unregister error
						Toast.makeText(mContext, "There was an error, please try again later", Toast.LENGTH_SHORT).show();
					}
				}
			};

		}.execute(null, null, null);
	}
	
	/**
	 * Keeps track whether the push notification subscription was successful in
	 * the server.
	 */
	private void saveIsSubscribed(boolean v) {
		SharedPreferences prefs = SyriraApp.getContext().getSharedPreferences(NOTIFICATION_PREFERENCES,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(NOTIFICATIONS_SUBSCRIBED, v);
		// commit writes synchronously on the calling thread, which is the main thread when called
		// from onPostExecute.
		editor.commit();
		Log.v(TAG,"Saving is subscribed: " + v);
	}

	/**
	 * Return whether our push subscription request was successful with the server.
	 */
	public static boolean isSubscribed() {
		SharedPreferences prefs = SyriraApp.getContext().getSharedPreferences(NOTIFICATION_PREFERENCES,
				Context.MODE_PRIVATE);
		boolean subscribed = prefs.getBoolean(NOTIFICATIONS_SUBSCRIBED, false);
		
		Log.v(TAG,"Checking: isSubscribed = " + subscribed);
		return subscribed;
	}

	/**
	 * Return whether we should send a subscribe request at next startup.
	 */
	private static boolean isQueuedSubscribed() {
		SharedPreferences prefs = SyriraApp.getContext().getSharedPreferences(NOTIFICATION_PREFERENCES,
				Context.MODE_PRIVATE);
		
		boolean queuedSubscribed = prefs.getBoolean(NOTIFICATIONS_QUEUED_SUBSCRIBED, false);
		Log.v(TAG,"Checking: isQueuedSubscribed = " + queuedSubscribed);
		
		return queuedSubscribed;
	}

	/**
	 * Determine whether to queue the subscription request or not.
	 */
	private void saveIsQueuedSubscribed(boolean v) {
		SharedPreferences prefs = SyriraApp.getContext().getSharedPreferences(NOTIFICATION_PREFERENCES,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(NOTIFICATIONS_QUEUED_SUBSCRIBED, v);
		editor.commit();
			
		Log.v(TAG,"Saving is queued subscribed: " + v);

	}

	/**
	 * Saves the registration ID together with the app version and expiry time.
	 * @param regId
	 *            registration ID
	 */
	protected void saveRegistrationId(String regId) {
		SharedPreferences prefs = SyriraApp.getContext().getSharedPreferences(NOTIFICATION_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		// Save Registration ID
		editor.putString(NOTIFICATIONS_REG_ID, regId);

		Log.v(TAG, "Saving registration id: " + regId);

		// Save App Version
		int appVersion = getAppVersion(mContext);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		
		Log.v(TAG, "Saving appVersion: " + appVersion);

		// Save expiry date
		long expirationTime = System.currentTimeMillis() + REGISTRATION_EXPIRY_TIME_MS;

		Log.v(TAG, "Setting registration expiry time to " + new Timestamp(expirationTime));
		editor.putLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, expirationTime);

		editor.commit();
	}

	/**
	 * Returns the registration id in this client.
	 * @return
	 * 		the registration ID
	 */
	public String getRegistrationId() {
		return mRegid;
	}
	
	/**
	 * Returns the stored ID, or "" when there is none, the app version changed, or it expired.
	 */
	private String getStoredRegistrationId(Context context) {
		SharedPreferences prefs = SyriraApp.getContext().getSharedPreferences(NOTIFICATION_PREFERENCES,
				Context.MODE_PRIVATE);
		String registrationId = prefs.getString(NOTIFICATIONS_REG_ID, "");

		if (registrationId.length() == 0) {
			Log.v(TAG, "Registration not found.");
			
			// Check if is first run or not.
			if (isFirstRun()) {
				Log.v(TAG, "This is a first run, so queue a subscription call");
				
				saveIsQueuedSubscribed(true);
				prefs.edit().putBoolean(NOTIFICATIONS_FIRST_RUN, false).commit();
			}
			
			return registrationId;
		}
		// Check if app was updated or the registration expired; if so, clear
		// the registration id.
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion || isRegistrationExpired()) {
			Log.v(TAG, "App version changed or registration expired.");

			registrationId = "";

			// Save queued subscribed for next startup.
			if (isSubscribed()) {
				Log.v(TAG, "User was subscribed but now the registration ID will be different, queue a subscription call");
				saveIsQueuedSubscribed(true);
			}
			
			// User is no longer subscribed once the registration is cleared.
			saveIsSubscribed(false);
		}

		return registrationId;
	}

	/**
	 * Method to check if this is the first time the application is ever running
	 * 
	 * @return If it is truly the first time the application is running
	 */
	private boolean isFirstRun() {
		SharedPreferences prefs = SyriraApp.getContext().getSharedPreferences(NOTIFICATION_PREFERENCES,
				Context.MODE_PRIVATE);
		return prefs.getBoolean(NOTIFICATIONS_FIRST_RUN, true);
	}

	/**
	 * Checks if the registration has expired.
	 * 
	 * @return true if the registration has expired.
	 */
	private boolean isRegistrationExpired() {
		// checks if the information is not stale
		SharedPreferences prefs = SyriraApp.getContext().getSharedPreferences(NOTIFICATION_PREFERENCES,
				Context.MODE_PRIVATE);
		// With -1 as the default, a missing expiry always counts as expired.
		long expirationTime = prefs.getLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, -1);
		
		return System.currentTimeMillis() > expirationTime;
	}

	/**
	 * @return Application's version code from the {@code PackageManager}.
	 */
	private int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// Turns the checked exception into an unchecked one that propagates to the caller.
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	private void registerBackground() {
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				boolean result = false;

				try {
					if (mGCM == null)
						mGCM = GoogleCloudMessaging.getInstance(mContext);

					// Blocking network call, so it runs in doInBackground. It throws IOException
					// on failure, leaving mRegid unchanged.
					mRegid = mGCM.register(SENDER_ID);

					// Save locally.
					saveRegistrationId(mRegid);

					Log.v(TAG, "Registration Successful: " + mRegid);

					result = true;
				} catch (IOException e) {
					
					Log.v(TAG, "Registration Fail: " + e.getMessage());
				}

				return result;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (result) {
					if (mListener != null) {
						// Notify the registration of success
						Log.v(TAG, "Listener notifified of registration success");
						mListener.onRegistered();
					}

					// Sends the subscription queued on first run, after a stale ID, or after a
					// failed PUT.
					if (NotificationClient.isQueuedSubscribed()) {
						Log.v(TAG, "Queued subscription found, so request a notification");
						requestNotifications();
					}
				} else if (!result) {
					Log.v(TAG, "Registration failed");
				}

			};

		}.execute(null, null, null);

	}
	
	/**
	 * Get the singleton instance for this class.
	 */
	public static NotificationClient getInstance(Context context) {
		// Later calls ignore their context argument.
		if (mInstance == null) {
			mInstance = new NotificationClient(context);
		}
		
		return mInstance;
	}
}
