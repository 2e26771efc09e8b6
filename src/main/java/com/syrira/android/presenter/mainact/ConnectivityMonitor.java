/*
 * Tracks whether the device has a network connection by registering a receiver for connectivity
 * broadcasts on the main activity. The receiver's connected and disconnected callbacks set a flag,
 * and isConnected reads it.
 */
package com.syrira.android.presenter.mainact;

import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.syrira.android.presenter.activity.MainActivity;
import com.syrira.android.receivers.ConnectivityChangeReceiver;

public class ConnectivityMonitor implements ConnectivityChangeReceiver.OnConnectivityChangeListener {
    private final MainActivity activity;
    /**
     * Starts false and only changes once the receiver reports a change after register.
     */
    private boolean isConnected;
    private ConnectivityChangeReceiver receiver;

    public ConnectivityMonitor(MainActivity activity) {
        this.activity = activity;
    }

    public void register() {
        // A new receiver is made on each register, so register and unregister are expected to
        // alternate.
        receiver = new ConnectivityChangeReceiver();
        receiver.setOnConnectivityChangeListener(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        activity.registerReceiver(receiver, filter);
    }

    /**
     * Must follow register, since it unregisters the receiver that register created.
     */
    public void unregister() {
        activity.unregisterReceiver(receiver);
        receiver = null;
    }

    @Override
    public void onConnected() {
        isConnected = true;
    }

    @Override
    public void onDisconnected() {
        isConnected = false;
    }

    public boolean isConnected() {
        return isConnected;
    }
}
