/*
 * Shares a post's title and short link as plain text through the system chooser, and keeps an
 * on/off flag in private preferences. The flag methods are static and use the application context,
 * while publish needs the activity given to the constructor.
 */
package com.syrira.android.model.intents;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.syrira.android.SyriraApp;
import com.syrira.android.model.pojo.AbstractPost;
import com.syrira.android.phoenix.R;

public class IntentsClient {
	
	private static final String INTENTS_PREFERENCES = "IntentsPreferences";
	private static final String INTENTS_PREF_KEY_ENABLED = "isEnabled";
	
	private Activity parentActivity;

	public IntentsClient(Activity parentActivity) {
		this.parentActivity = parentActivity;
	}
	
	public static boolean isEnabled() {
		SharedPreferences prefs = SyriraApp.getContext().getSharedPreferences(INTENTS_PREFERENCES,
				Context.MODE_PRIVATE);

		// Defaults to true, so sharing counts as enabled until setEnabled(false) is stored.
		return prefs.getBoolean(INTENTS_PREF_KEY_ENABLED, true);
	}

	public static void setEnabled(boolean isEnabled) {
		SharedPreferences prefs = SyriraApp.getContext().getSharedPreferences(INTENTS_PREFERENCES,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		editor.putBoolean(INTENTS_PREF_KEY_ENABLED, isEnabled);
		// apply updates the in-memory preferences at once and writes to disk in the background, so
		// isEnabled sees the new value immediately.
		editor.apply();
	}
	
	public void publish(AbstractPost post) {
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		
		sendIntent.setType("text/plain");
		sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, post.getTitle());
		sendIntent.putExtra(Intent.EXTRA_TEXT, post.getShortLink());
		
		String title = parentActivity.getResources().getString(R.string.network_intents_share_title);
		// The chooser asks the user to pick a target app each time, titled by the string resource.
		parentActivity.startActivity(Intent.createChooser(sendIntent, title));
	}

}
