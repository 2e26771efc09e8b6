/*
 * Stand-in for the Facebook SDK's RequestAsyncTask: sends a Request and hands its answer to the
 * request's callback later, on the main looper.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

public class RequestAsyncTask {

	private final Request request;

	public RequestAsyncTask(Request request) {
		this.request = request;
	}

	public RequestAsyncTask execute() {
		// The answer is made at once on the calling thread, unlike the SDK, which runs the request
		// in the background.
		final Response response = request.answer();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				request.callback.onCompleted(response);
			}
		});
		return this;
	}
}
