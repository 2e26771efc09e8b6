/*
 * Exercises the Manage Notifications screen against StubServers, following a push registration
 * through subscribe, unsubscribe, failure and expiry. Each test first waits for the subscription
 * that the first launch makes on its own. It then opens the screen through the profile menu and
 * toggles its switch. It checks the switch, the static NotificationClient.isSubscribed flag, the
 * registration ID held by the context's NotificationClient instance, and the subscriptions and
 * PUTs that StubServers recorded. The third test holds AsyncTask work back so that it can look at
 * the screen while a renewal is still pending.
 */
package com.syrira.android.presenter.fragment.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.Switch;

import com.syrira.android.AppTestBase;
import com.syrira.android.model.notifications.NotificationClient;
import com.syrira.android.phoenix.R;
import com.syrira.android.presenter.activity.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServers;

public class NotificationsScreenTest extends AppTestBase {

    @Test
    public void switchUnsubscribesAndSubscribesAndTheHeaderShowsTheRegistrationId() throws Exception {
        MainActivity activity = launch();
        // a first run registers and subscribes on its own
        waitFor("the first run's subscription", NotificationClient::isSubscribed);
        // StubServers.subscriptions() lists the registration IDs it received, in order, so index 0
        // is the ID sent by the first run.
        String firstId = StubServers.subscriptions().get(0);

        Switch sw = openManageNotifications(activity);
        waitFor("the switch to be enabled", sw::isEnabled);
        assertTrue(sw.isChecked());
        // Unchecking the switch unsubscribes. The test detects that this has finished by watching
        // for a different registration ID, not by watching the switch.
        sw.performClick();
        waitFor("a new registration after unsubscribing", () -> !firstId.equals(client(activity).getRegistrationId()));
        assertFalse(sw.isChecked());
        assertFalse(NotificationClient.isSubscribed());
        String newId = client(activity).getRegistrationId();

        // Checking the switch again must subscribe the new ID, not the first one.
        sw.performClick();
        waitFor("the subscription PUT", () -> StubServers.subscriptions().contains(newId));
        waitFor("the switch to show the subscription", () -> NotificationClient.isSubscribed() && sw.isChecked());
        // showing the screen sent nothing: one PUT at the first run, one for the switch
        assertEquals(List.of(firstId, newId), StubServers.subscriptions());

        // Two taps on the header bring up the dialog in this test. Its message must end with the
        // current registration ID.
        activity.findViewById(R.id.velocity_header).performClick();
        activity.findViewById(R.id.velocity_header).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).getMessage().toString().endsWith(newId));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs what the positive button posted, so the clipboard and the
        // toast can be read right after.
        shadowOf(Looper.getMainLooper()).idle();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(newId, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Registration ID copied to clipboard", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedSubscriptionStaysOffAndIsSentAtTheNextStart() throws Exception {
        MainActivity activity = launch();
        waitFor("the first run's subscription", NotificationClient::isSubscribed);
        String firstId = StubServers.subscriptions().get(0);
        Switch sw = openManageNotifications(activity);
        waitFor("the switch to be enabled", sw::isEnabled);
        sw.performClick();
        waitFor("a new registration after unsubscribing", () -> !firstId.equals(client(activity).getRegistrationId()));

        // Making the users endpoint unavailable makes the next subscription PUT fail.
        StubServers.makeUnavailable("/v1/users/");
        sw.performClick();
        // The switch turns on as soon as it is tapped, before the PUT returns. It only turns back
        // off once the failure arrives.
        assertTrue(sw.isChecked());
        // A count of 2 means the first run's PUT plus this failed attempt.
        waitFor("the failed PUT to turn the switch off", () -> putCount() == 2 && !sw.isChecked());
        assertFalse(NotificationClient.isSubscribed());

        // the API is back; the user leaves the app and starts it again
        StubServers.reset();
        while (!activity.isFinishing()) {
            activity.onBackPressed();
        }
        main.pause().stop().destroy();
        MainActivity again = launch();
        waitFor("the queued subscription", NotificationClient::isSubscribed);
        // Exactly one recorded subscription, with the new client's ID, shows that the failed
        // subscription was sent again at start and that the recordings begin empty after reset().
        assertEquals(List.of(client(again).getRegistrationId()), StubServers.subscriptions());
        Switch sw2 = openManageNotifications(again);
        waitFor("the switch to be enabled", sw2::isEnabled);
        assertTrue(sw2.isChecked());
    }

    @Test
    public void expiredRegistrationKeepsTheSwitchDisabledUntilRenewedAndTheSubscriptionSentAgain() throws Exception {
        MainActivity activity = launch();
        waitFor("the first run's subscription", NotificationClient::isSubscribed);
        // a week on: the stored registration has expired
        activity.getSharedPreferences("NotificationPreferences", Context.MODE_PRIVATE).edit()
                .putLong("onServerExpirationTimeMs", System.currentTimeMillis() - 1).commit();

        // hold the registration while the screen opens
        List<Runnable> held = new ArrayList<Runnable>();
        // Every AsyncTask runnable is collected instead of run, so the renewal cannot finish while
        // the screen opens and the switch must stay disabled.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        Switch sw;
        try {
            sw = openManageNotifications(activity);
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(sw.isEnabled());
            // A non-empty list proves that opening the screen started background work.
            assertFalse(held.isEmpty());
        } finally {
            // Resetting in finally restores normal AsyncTask execution even when an assertion
            // above fails.
            ShadowPausedAsyncTask.reset();
        }
        // The held runnables now run on the real pool, which lets the renewal complete and enables
        // the switch.
        held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        waitFor("the switch to be enabled", sw::isEnabled);
        String id = client(activity).getRegistrationId();
        // The same ID recorded twice means the renewal kept the registration ID and sent the
        // subscription again.
        waitFor("the subscription sent again", () -> StubServers.subscriptions().equals(List.of(id, id)) && NotificationClient.isSubscribed());
        assertTrue(sw.isChecked());
        long expiry = activity.getSharedPreferences("NotificationPreferences", Context.MODE_PRIVATE)
                .getLong("onServerExpirationTimeMs", 0);
        // Half the expiry period is used as a lower bound, so the check passes for any renewal
        // that set a new expiry near REGISTRATION_EXPIRY_TIME_MS from now.
        assertTrue(expiry > System.currentTimeMillis() + NotificationClient.REGISTRATION_EXPIRY_TIME_MS / 2);
    }

    /** Opens Manage Notifications from the profile menu, as a user taps it. */
    private static Switch openManageNotifications(MainActivity activity) {
        pickFromProfileMenu(activity, "Manage Notifications");
        // The lookup is retried until findViewById returns the switch, which happens once the
        // screen's view exists.
        return waitFor("the notifications screen", () -> (Switch) activity.findViewById(R.id.notifications_switch));
    }

    private static NotificationClient client(Context context) {
        return NotificationClient.getInstance(context);
    }

    private static int putCount() {
        // Recorded requests start with their method, so counting the "PUT" prefix counts
        // subscription attempts, failed ones included.
        return (int) StubServers.requests().stream().filter(r -> r.startsWith("PUT")).count();
    }
}
