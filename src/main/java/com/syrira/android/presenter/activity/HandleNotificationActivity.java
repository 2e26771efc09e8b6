/*
 * Works as a trampoline with no layout of its own. It picks its target from MainActivity's static
 * lifecycleState, copies all of its own intent's extras onto the new intent, starts the target and
 * finishes at once.
 */
package com.syrira.android.presenter.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opened from a push notification. Hands the notification's link and summary on to the running
 * MainActivity, whose onNewIntent opens the velocity alert, or, when MainActivity has not run,
 * starts the app from the splash page, which opens the alert once it has loaded. Shows nothing.
 */
public class HandleNotificationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any value but INACTIVE_STATE counts as running; because equals is called on the
        // constant, a null lifecycleState also counts as running.
        boolean isMainRunning = !MainActivity.INACTIVE_STATE.equals(MainActivity.lifecycleState);
        // The splash page is the cold-start path, so the extras ride through it rather than going
        // straight to MainActivity.
        Intent i = new Intent(this, isMainRunning ? MainActivity.class : SplashPageActivity.class);
        if (isMainRunning) {
            // Brings the existing MainActivity to the front with this intent.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }

        // The notification's link and summary extras, under the keys VelocityRetriever reads.
        i.putExtras(getIntent());

        startActivity(i);
        // Finishing right after starting keeps this invisible activity out of the back stack.
        finish();
    }
}
