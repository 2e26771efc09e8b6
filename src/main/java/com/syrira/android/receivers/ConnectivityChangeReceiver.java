/*
 * Turns each connectivity broadcast into one of two listener calls. The choice depends on the
 * active network when the broadcast is received, not on the broadcast's extras.
 */
package com.syrira.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Registered for ConnectivityManager.CONNECTIVITY_ACTION. On each broadcast it tells its listener
 * whether the active network is connected.
 */
public class ConnectivityChangeReceiver extends BroadcastReceiver {

	public static interface OnConnectivityChangeListener {
		void onConnected();
		void onDisconnected();
	}

	/**
	 * At most one listener; setting another replaces it, and setting null silences the receiver.
	 */
	private OnConnectivityChangeListener listener;

	public void setOnConnectivityChangeListener(OnConnectivityChangeListener listener) {
		this.listener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Without a listener the broadcast is dropped, not kept for a listener set later.
		if (listener == null) {
			return;
		}
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo active = cm.getActiveNetworkInfo();
		// No active network (null) counts as disconnected, as does a network that exists but is
		// not connected.
		if (active != null && active.isConnected()) {
			listener.onConnected();
		} else {
			listener.onDisconnected();
		}
	}
}
