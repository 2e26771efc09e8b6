/*
 * Exercises NotificationClient's registration and subscription at start-up across simulated
 * process restarts, checking what reaches the subscription list kept by StubServers. restart
 * empties the static mInstance field by reflection, so getInstance builds a fresh client, and then
 * calls init as a new process would. waitFor polls until the background registration and
 * subscription work has finished. The second test swaps the AsyncTask executor to cut the work
 * short partway and then checks what the next start does with that state.
 */
package com.syrira.android.model.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.syrira.android.AppTestBase;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.server.StubServers;

public class NotificationClientTest extends AppTestBase {

    @Test
    public void registrationOfAnotherAppVersionIsRenewedAndTheSubscriptionSentAgain() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        NotificationClient.getInstance(app).init();
        // Waits for both the server's record and the client's flag, so the later assertions never
        // see a half-finished subscription.
        waitFor("the first run's subscription", () -> StubServers.subscriptions().size() == 1 && NotificationClient.isSubscribed());
        String id = StubServers.subscriptions().get(0);

        // the next start, same version: the registration is kept and nothing is sent
        NotificationClient again = restart(app);
        // The stored id is kept, and no second subscription is sent; the count of 2 after the
        // update confirms this.
        assertEquals(id, again.getRegistrationId());
        assertTrue(NotificationClient.isSubscribed());

        // the app is updated: the next start drops the registration, registers and subscribes anew
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode++;
        NotificationClient updated = restart(app);
        waitFor("the subscription sent again", () -> StubServers.subscriptions().size() == 2 && NotificationClient.isSubscribed());
        // The server received the old id and then the new one, in that order.
        assertEquals(List.of(id, updated.getRegistrationId()), StubServers.subscriptions());
        // A further restart with no version change keeps the new id and sends nothing, so the
        // count stays at 2.
        assertEquals(updated.getRegistrationId(), restart(app).getRegistrationId());
        assertEquals(2, StubServers.subscriptions().size());
    }

    @Test
    public void anUnsubscribeWhoseNewRegistrationWasCutShortStaysUnsubscribedAtTheNextStart() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        NotificationClient client = NotificationClient.getInstance(app);
        client.init();
        waitFor("the first run's subscription", NotificationClient::isSubscribed);

        // the user unsubscribes, and the app is closed before its new registration is made
        client.setNotificationListener(new NotificationListener() {
            @Override public void onRequestNotification() { }
            @Override public void onCancelNotification() { }
            @Override public void onRegistered() { }
        });
        client.cancelNotifications();
        // Tasks handed to this executor are dropped, so the new registration that follows the
        // unsubscribe never runs, as if the app had been closed; the finally block restores normal
        // running even if the wait fails.
        ShadowPausedAsyncTask.overrideExecutor(held -> { });
        try {
            waitFor("the unsubscribe", () -> !NotificationClient.isSubscribed());
        } finally {
            ShadowPausedAsyncTask.reset();
        }

        NotificationClient next = restart(app);
        // The restart completes the interrupted registration; the two settle calls give any
        // subscription it might trigger time to run before the checks.
        waitFor("the new registration", () -> !next.getRegistrationId().isEmpty());
        settle();
        settle();
        assertFalse(NotificationClient.isSubscribed());
        // Only the first run's subscription was ever sent.
        assertEquals(1, StubServers.subscriptions().size());
    }

    /** A new process's client, started as the splash page starts it. */
    private static NotificationClient restart(Context app) throws Exception {
        Field f = NotificationClient.class.getDeclaredField("mInstance");
        f.setAccessible(true);
        f.set(null, null);
        NotificationClient client = NotificationClient.getInstance(app);
        client.init();
        return client;
    }
}
