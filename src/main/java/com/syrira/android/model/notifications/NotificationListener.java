package com.syrira.android.model.notifications;

/**
 * Callbacks from NotificationClient. Asynchronous results arrive on the main thread through
 * onPostExecute.
 */
public interface NotificationListener {
	
	/** 
	 * Method called when the notification has been requested (http PUT)
	 */	
	void onRequestNotification();
	
	/**
	 * Method called when the notification has been disabled (GCM service)
	 */
	void onCancelNotification();
	
	/**
	 * Method called when the client successfully registered.
	 */
	void onRegistered();
	
}
