/*
 * Delivers push messages as ordered broadcasts and checks which system notifications appear.
 * Nothing is shown before NotificationClient is subscribed. Afterwards a data message becomes one
 * notification, while send_error and deleted_messages types add none. The notification's tap
 * intent opens HandleNotificationActivity with the message's link.
 */
package com.syrira.android.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.syrira.android.AppTestBase;
import com.syrira.android.model.notifications.NotificationClient;
import com.syrira.android.phoenix.R;
import com.syrira.android.presenter.activity.HandleNotificationActivity;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SyriraReceiverTest extends AppTestBase {

    @Test
    public void pushBecomesOneSystemNotificationOnlyWhileSubscribed() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // Nothing has subscribed yet, so this push must be dropped.
        push(app, message("Taking off", "Harbor city market", "2013/08/08/harbor-city-floating-market"));
        assertEquals(0, shadowOf(manager).size());

        // subscribing as the splash page does on a first run
        NotificationClient.getInstance(app).init();
        waitFor("the subscription", NotificationClient::isSubscribed);
        push(app, message("Taking off", "Harbor city market", "2013/08/08/harbor-city-floating-market"));
        // A message_type of send_error or deleted_messages marks the message as something other
        // than a data message, so neither may add a notification.
        push(app, message(null, null, null).putExtra("message_type", "send_error"));
        push(app, message(null, null, null).putExtra("message_type", "deleted_messages"));

        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(1, shown.size());
        Notification n = shown.get(0);
        assertEquals("Taking off", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Harbor city market", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(HandleNotificationActivity.class.getName(), tap.getComponent().getClassName());
        // The link travels under the key named by the notification_link_key resource.
        assertEquals("2013/08/08/harbor-city-floating-market", tap.getStringExtra(app.getString(R.string.notification_link_key)));
        assertTrue(shadowOf(n.contentIntent).isActivity());
    }

    private static Intent message(String title, String body, String link) {
        // The action and the category are what route this broadcast to the app's receiver. title,
        // body and link are the extras it turns into the notification.
        return new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.syrira.android")
                .putExtra("title", title).putExtra("body", body).putExtra("link", link);
    }

    /** Delivers a push as GCM does: an ordered broadcast to the app's receiver. */
    private static void push(Context app, Intent message) {
        app.sendOrderedBroadcast(message, null);
        // Idling the main looper runs the receiver before the caller inspects the notification
        // manager.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
