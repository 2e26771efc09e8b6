/*
 * Checks that MainActivity registers a ConnectivityChangeReceiver on the application only while it
 * is resumed, and that ConnectivityMonitor.isConnected follows the broadcasts that receiver gets.
 * network() sets the shadow ConnectivityManager's active network and then sends
 * CONNECTIVITY_ACTION. connectivityReceivers() counts the registered receivers of that class.
 */
package com.syrira.android.presenter.mainact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.syrira.android.AppTestBase;
import com.syrira.android.presenter.activity.MainActivity;
import com.syrira.android.receivers.ConnectivityChangeReceiver;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

public class ConnectivityMonitorTest extends AppTestBase {

    @Test
    public void broadcastsReachTheMonitorWhileTheMainScreenIsResumed() {
        MainActivity a = launch();
        ConnectivityMonitor monitor = a.getConnectivityMonitor();
        assertEquals(1, connectivityReceivers(a));

        network(a, false);
        assertFalse(monitor.isConnected());
        network(a, true);
        assertTrue(monitor.isConnected());

        // paused: the receiver is gone, the last answer stays
        main.pause();
        assertEquals(0, connectivityReceivers(a));
        network(a, false);
        // The broadcast reached no receiver while paused, so the monitor keeps its last answer,
        // connected.
        assertTrue(monitor.isConnected());

        main.resume();
        assertEquals(1, connectivityReceivers(a));
        network(a, false);
        assertFalse(monitor.isConnected());
    }

    /** Sets the active network's state and sends the broadcast the system sends on a change. */
    private static void network(MainActivity a, boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is set before the broadcast, so the new state is already in place
        // when the broadcast is delivered.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        // Sent through the application context, the context whose registered receivers
        // connectivityReceivers() counts.
        a.getApplicationContext().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // An always-true condition, so this only gives the broadcast its turn to be delivered
        // before the caller reads the monitor.
        waitFor("the broadcast", () -> true);
    }

    private static long connectivityReceivers(MainActivity a) {
        return shadowOf(a.getApplication()).getRegisteredReceivers().stream()
                .filter(w -> w.broadcastReceiver instanceof ConnectivityChangeReceiver).count();
    }
}
