/*
 * Manages a switch that subscribes to or cancels notifications through the shared
 * NotificationClient. The isWorking field guards the switch's listener, so only user toggles send
 * requests and a second toggle is ignored while one is pending. Programmatic updates to the switch
 * go through onNotificationChange. The switch is disabled on entry until the client reports
 * registration. A double-tap on the header shows the registration ID with an option to copy it.
 */
package com.syrira.android.presenter.fragment.screens;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.Toast;

import com.syrira.android.model.notifications.NotificationClient;
import com.syrira.android.model.notifications.NotificationListener;
import com.syrira.android.phoenix.R;
import com.syrira.android.presenter.mainact.StateStack;
import com.syrira.android.states.State;
import com.syrira.android.view.DoubleClickAdapter;

import java.util.Set;

public class NotificationsScreen extends ScreenFragment {
    /**
     * True while a request or cancel is pending, or while the switch is being set in code. The
     * check listener ignores changes made while it is set.
     */
    private boolean isWorking;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_manage_notifications, container, false);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        DoubleClickAdapter adapter = new DoubleClickAdapter();
        adapter.setOnDoubleClickListener(doubleClickListener);
        findViewById(R.id.velocity_header).setOnClickListener(adapter);
        
        // The stored subscription is applied before the listener is attached, so this first
        // setting sends no request.
        getSwitch().setChecked(NotificationClient.isSubscribed());
        onNotificationChange();
        getSwitch().setOnCheckedChangeListener(checkListener);
    }
    
    @Override
    public void onEnter(State s, State prev, boolean isNewScreen, Set<StateStack.StateFlag> flags) {
        if (isNewScreen) {
            queue(new Runnable() {
                @Override
                public void run() {
                    // Disabled until onRegistered re-enables it. The listener is attached before
                    // init, so the registration callback is not missed.
                    getSwitch().setEnabled(false);
                    NotificationClient client = getClient();
                    client.setNotificationListener(notificationListener);
                    client.init();
                }
            });
        }
    }
    
    @Override
    public void onExit(State s, State next, boolean isNewScreen) {
        if (isNewScreen) {
            // Detaching the listener keeps client callbacks from reaching this screen after it is
            // left.
            getClient().setNotificationListener(null);
        }
    }
    
    private Switch getSwitch() {
        return (Switch) findViewById(R.id.notifications_switch);
    }
    
    private final CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // For a user toggle, sends one request and holds isWorking until onNotificationChange
            // clears it. Toggles in the meantime send nothing and are overwritten by the stored
            // state.
            if (!isWorking) {
                if (isChecked) {
                    getClient().requestNotifications();
                } else {
                    getClient().cancelNotifications();
                }
                isWorking = true;
            }
        }
    };
    
    private final NotificationListener notificationListener = new NotificationListener() {

        // Both results go through onNotificationChange, which resets the switch to what
        // NotificationClient now stores and clears isWorking.
        @Override
        public void onRequestNotification() {
            onNotificationChange();
        }

        @Override
        public void onCancelNotification() {
            onNotificationChange();
        }

        @Override
        public void onRegistered() {
            // Queued, like the other switch updates, rather than set straight from the callback.
            queue(new Runnable() {
                @Override
                public void run() {
                    getSwitch().setEnabled(true);
                }
            });
        }
    };
    
    /**
     * The switch update is queued. isWorking is held while it shows the stored state, so the
     * update sends no request, and cleared after it.
     */
    private void onNotificationChange() {
        queue(new Runnable() {
            @Override
            public void run() {
                isWorking = true;
                getSwitch().setChecked(NotificationClient.isSubscribed());
                isWorking = false;
            }
        });
    }
    
    private final DoubleClickAdapter.OnDoubleClickListener doubleClickListener = new DoubleClickAdapter.OnDoubleClickListener() {
        @Override
        public void onDoubleClick(View v) {
            // Builds a dialog showing the client's registration ID, with a button that copies it
            // and one that only closes.
            final Context context = getActivity();
            final String regId = NotificationClient.getInstance(context).getRegistrationId();
            new AlertDialog.Builder(context)
                    .setTitle("Oh, Hi Dev")
                    .setMessage("How's your Registration ID?\n\n" + regId)
                    .setPositiveButton("Copy to Clipboard", onCopy)
                    .setNegativeButton("Close", null)
                    .create().show();
        }
    };
    
    private final DialogInterface.OnClickListener onCopy = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Reads the ID again rather than reusing the dialog's copy, then places it on the
            // clipboard as plain text.
            final Context context = getActivity();
            final String regId = NotificationClient.getInstance(context).getRegistrationId();
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Registration ID", regId);
            clipboard.setPrimaryClip(clip);
            Toast.makeText(context, "Registration ID copied to clipboard", Toast.LENGTH_SHORT).show();
        }
    };
    
    private NotificationClient getClient() {
        return NotificationClient.getInstance(getActivity());
    }
}
