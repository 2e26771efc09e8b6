/*
 * Stand-in for the Facebook SDK's WebDialog and its feed dialog: showing it stands for the user
 * pressing Share in the dialog (which signs in and asks no app permission of its own), so it
 * completes on the main looper with the new post's id under "post_id".
 */
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookException;
import com.facebook.Session;

import java.util.UUID;

public class WebDialog {

	private final OnCompleteListener listener;

	private WebDialog(OnCompleteListener listener) {
		this.listener = listener;
	}

	/**
	 * Unlike the SDK's dialog, nothing is shown, and the listener always gets a post_id and a null
	 * error, never a cancel.
	 */
	public void show() {
		final Bundle values = new Bundle();
		values.putString("post_id", Session.USER_ID + "_"
				+ (UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE));
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onComplete(values, null);
				}
			}
		});
	}

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	public static class FeedDialogBuilder {
		private OnCompleteListener listener;

		/**
		 * The context, session and parameters are ignored, where the SDK's builder uses them to
		 * build the feed dialog.
		 */
		public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
		}

		public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(listener);
		}
	}
}
