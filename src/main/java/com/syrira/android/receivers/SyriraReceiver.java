/*
 * Handles incoming GCM broadcasts. Send-error and deleted-message types are only logged. Any other
 * message becomes a notification, but only while NotificationClient reports a subscription.
 * Tapping it opens HandleNotificationActivity with the message's link and body as extras. The
 * result code is set to OK in every branch.
 */
package com.syrira.android.receivers;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.syrira.android.model.notifications.NotificationClient;
import com.syrira.android.phoenix.R;
import com.syrira.android.presenter.activity.HandleNotificationActivity;

public class SyriraReceiver extends BroadcastReceiver {

	static final String TAG = "SyriraReceiver";
	/**
	 * A single fixed id means each new notification replaces the one already shown.
	 */
	private static final int NOTIFICATION_ID = 1;
	/**
	 * Keys read from the incoming message bundle.
	 */
	private static final String NOTIFICATION_TITLE_KEY = "title";
	private static final String NOTIFICATION_MESSAGE_KEY = "body";
	private static final String NOTIFICATION_LINK_KEY = "link";

	private NotificationManager mNotificationManager;
	private NotificationCompat.Builder mBuilder;
	private Context mContext;
	

	@Override
	public void onReceive(Context context, Intent intent) {

    	Log.v(TAG, "Notification received from server.");

    	// Kept in a field so sendNotification can reach it; manager and builder fields are
    	// overwritten on each message.
    	mContext = context;

		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(mContext);
        String messageType = gcm.getMessageType(intent);
		
        if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
            Log.e(TAG, "Send error: " + intent.getExtras().toString());
        } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(
                messageType)) {
            Log.i(TAG, "Deleted messages on server: " +
                    intent.getExtras().toString());
        } else {
        	// Only send the notification if the user is subscribed to receive it.
        	if(NotificationClient.isSubscribed()){
        		sendNotification(intent.getExtras());
        	}
        }

        setResultCode(Activity.RESULT_OK);	

	}

	private void sendNotification(Bundle msg) {

	    mNotificationManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);

	    Intent articleIntent = new Intent(mContext, HandleNotificationActivity.class);

	    // Extra names come from string resources while values come from the message keys;
	    // Bundle.getString yields null for an absent key.
	    articleIntent.putExtra(mContext.getString(R.string.notification_link_key), msg.getString(NOTIFICATION_LINK_KEY));
	    articleIntent.putExtra(mContext.getString(R.string.notification_summary_key), msg.getString(NOTIFICATION_MESSAGE_KEY));
	    // CLEAR_TOP with SINGLE_TOP reuses an instance already on top and delivers the intent to
	    // it instead of stacking a new one.
	    articleIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP	| Intent.FLAG_ACTIVITY_SINGLE_TOP);

	    // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one PendingIntent
	    // whose extras are replaced by the latest message.
	    PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, articleIntent, PendingIntent.FLAG_UPDATE_CURRENT);

	    // Auto-cancel dismisses it on tap; the light blinks blue 1000 ms on and 2000 ms off.
	    mBuilder = new NotificationCompat.Builder(mContext)
	    	.setSmallIcon(R.drawable.ic_notification) 
	        .setContentTitle(msg.getString(NOTIFICATION_TITLE_KEY))
	        .setContentText(msg.getString(NOTIFICATION_MESSAGE_KEY))
	        .setAutoCancel(true)
	        .setLights(Color.BLUE, 1000, 2000);

	    // Set notification content intent to take user to thing represented by the notification.
	    mBuilder.setContentIntent(contentIntent);

	    mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }
	
}
