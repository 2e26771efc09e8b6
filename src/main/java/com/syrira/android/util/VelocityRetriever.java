/*
 * Loads a deep-linked post, then the RISING feed, and hands both to a listener. One anonymous
 * AsyncTaskListener serves both tasks. Its first onResult receives the Post and starts the feed
 * task with itself as listener; its second receives the feed map. A static progress dialog, shared
 * by all calls, is shown on request and closed before either listener callback.
 */
package com.syrira.android.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.syrira.android.model.AsyncTaskListener;
import com.syrira.android.model.FeedRetrievalTask;
import com.syrira.android.model.PostRetrievalTask;
import com.syrira.android.model.pojo.Post;
import com.syrira.android.model.pojo.PostSummary;
import com.syrira.android.phoenix.R;
import com.syrira.android.util.feed.TierKeys;

import java.util.ArrayList;
import java.util.HashMap;

public class VelocityRetriever {
	
	private VelocityRetriever() {}
	
	private static ProgressDialog dialog = null;
	
	public static interface VelocityRetrieverListener {
		public void onResult(Post velPost, ArrayList<PostSummary> velFeed);
		public void onError(Throwable error);
	}
	
	public static boolean checkIntentAndRetrieve(final Context context, Intent intent, VelocityRetrieverListener listener) {
		return checkIntentAndRetrieve(context, intent, listener, false);
	}
	
	/**
	 * Returns true only when the intent carries the notification link extra. Retrieval then runs
	 * asynchronously, so true means it has started, not finished. A null intent, or one without
	 * the extra, returns false and starts nothing.
	 */
	public static boolean checkIntentAndRetrieve(final Context context, Intent intent, VelocityRetrieverListener listener, boolean showDialogWhileRetrieving) {
		boolean isVelocityAlert = false;
    	if(intent != null) {
    		String linkKey = context.getString(R.string.notification_link_key);
    		
    		if(intent.hasExtra(linkKey)) {
    			String link = intent.getStringExtra(linkKey);
    			retrieve(context, link, listener, showDialogWhileRetrieving);
    			isVelocityAlert = true;
    		}
    	}
    	
    	return isVelocityAlert;
	}
	
	public static void retrieve(final Context context, final String link, final VelocityRetrieverListener listener, boolean showDialogWhileRetrieving) {
		if (showDialogWhileRetrieving) {
			// Closes any dialog left from an earlier call first, since the static field tracks
			// only one.
			dismissDialog();
			dialog = ProgressDialog.show(context, "Velocity Alert", "Loading...");
		}
		
		PostRetrievalTask postTask = new PostRetrievalTask(new AsyncTaskListener() {
			// Null until the post task answers, so it tells the two onResult calls apart; this
			// makes the listener good for one retrieval only.
			Post velPost;
			
			@Override
			public void onResult(Object result) {
				if(velPost == null) {
					Log.i("Velocity Retriever", "Velocity Post loaded");
		    		velPost = (Post) result;
		    		velPost.setDeepLinked(true);

		    		FeedRetrievalTask feedTask = new FeedRetrievalTask(this);
		    		// Asks for the RISING tier, which is the key read back from the result map
		    		// below.
		    		feedTask.execute(new String[]{null, TierKeys.RISING, null, null, null});
				}
				else {
					Log.i("Velocity Retriever", "Velocity Feed loaded");
		    		HashMap<String, ArrayList<PostSummary>> results = (HashMap<String, ArrayList<PostSummary>>) result;
		    		ArrayList<PostSummary> velFeed = results.get(TierKeys.RISING);

		    		// If the feed is empty or does not start with the linked post, a summary
		    		// converted from the post is put at index 0, so the returned feed always leads
		    		// with it. For example, a feed whose first id differs from the post's id gains
		    		// one entry at the front.
		    		if (velFeed.isEmpty() || !velFeed.get(0).getId().equals(velPost.getId())) {
		    			// In case there are no more velocity posts and the velocity post that was deeplinked to
		    			// has died, we have to display all the information pertaining to that post.
		    			// That involves dynamically creating a PostSummary from a Post.
		    			PostSummary dummySummary = PostConverter.convertPostToPostSummary(velPost, "", TierKeys.RISING);
		    			velFeed.add(0, dummySummary);
		    		}
		    		
		    		dismissDialog();
		    		if(listener != null)
		    			listener.onResult(velPost, velFeed);
				}
	    	}

			@Override
			public void onError(Throwable e) {
				Log.e("Velocity Retriever", "Error loading Velocity Alert Post. Here's the stack trace:");
	    		e.printStackTrace();

				// The dialog is also closed when either task fails.
				dismissDialog();
				if(listener != null)
	    			listener.onError(e);
	    	}
		});
		
		postTask.execute(new String[]{link});
	}

	private static void dismissDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}
}
