/*
 * Fetches post summaries for several feed tiers in one HTTP request and returns them grouped by
 * tier name. computeResult expects five string parameters in a fixed order: channel, a
 * comma-separated list of tiers, and the hot, rising and new cursors. It builds the query from the
 * non-null values, downloads the JSON through HttpRetriever and parses one array for each
 * requested tier. The map goes to the listener through onResult, and any throwable goes through
 * onError.
 */
package com.syrira.android.model;

import android.net.Uri;

import com.syrira.android.model.pojo.PostSummary;
import com.syrira.android.util.AbstractErrorHandlingAsyncTask;
import com.syrira.android.util.PostParser;
import com.syrira.android.util.http.HttpRetriever;
import com.syrira.android.util.http.HttpRetrieverException;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedRetrievalTask extends AbstractErrorHandlingAsyncTask<String, Void, HashMap<String, ArrayList<PostSummary>>>{

	AsyncTaskListener mListener;

	public FeedRetrievalTask(AsyncTaskListener listener) {

		this.mListener = listener;
	}

	/**
	 * "native=1" is always added, and each null argument is left out of the query; with only a
	 * channel set, the query has just native and channel.
	 */
	private String getFeedUrl(String channel, String hot, String rising, String fresh) {
		String feedUrl = "https://api.syrira.com/v1/posts/tiers/";
		Uri feedUri = Uri.parse(feedUrl);
		Uri.Builder feedBuilder = feedUri.buildUpon();

		feedBuilder.appendQueryParameter("native", "1");

		if (channel != null)
			feedBuilder.appendQueryParameter("channel", channel);

		if (hot != null)
			feedBuilder.appendQueryParameter("hot_after", hot);

		if (rising != null)
			feedBuilder.appendQueryParameter("rising_after", rising);

		if (fresh != null)
			feedBuilder.appendQueryParameter("new_after", fresh);

		return feedBuilder.build().toString();
	}
	
	@Override
	protected HashMap<String, ArrayList<PostSummary>> computeResult(String... params) throws Throwable {
		String channel = params[0];
		String requestedTiers = params[1];

		String hot = params[2];
		String rising = params[3];
		String fresh = params[4];
		String url =getFeedUrl(channel,hot, rising, fresh);
		String jsonStr = retrieveFeedJson(url);
		HashMap<String, ArrayList<PostSummary>> posts = null;
		// With a null tier list nothing is parsed, and the listener receives null even though the
		// download succeeded.
		if(requestedTiers != null)
		{
			// Names are used exactly as split, with no trimming, so they must match the response
			// keys character for character.
			String[] tiersToProcess = requestedTiers.split(",");
			posts = parseFeedFromJson(jsonStr, tiersToProcess);
		}
		return posts;
	}

	@Override
	protected void onResult(HashMap<String, ArrayList<PostSummary>>  result) {
		if(mListener != null)
			mListener.onResult(result);
	}

	@Override
	protected void onError(Throwable e) {
		if(mListener != null)
			mListener.onError(e);		
	}

	private String retrieveFeedJson(String url) throws HttpRetrieverException {
		HttpRetriever httpsRetriever = new HttpRetriever();
		return httpsRetriever.retrieve(url);
	}

	private HashMap<String, ArrayList<PostSummary>> parseFeedFromJson(String json, String[] tiers) throws JSONException {
		HashMap<String, ArrayList<PostSummary>> tierSummaries = new HashMap<String, ArrayList<PostSummary>>();
		JSONObject jsonObject = new JSONObject(json);

		for(String tier: tiers)
		{
			ArrayList<PostSummary> postSummaries = new ArrayList<PostSummary>();
			// Each requested tier must be a top-level array key; a missing one throws
			// JSONException, which fails the whole task and discards the other tiers.
			JSONArray posts = jsonObject.getJSONArray(tier);
			for(int i=0; i< posts.length(); i++)
			{
				JSONObject jsonSummary = posts.getJSONObject(i);
				// The tier name is passed to the parser along with each summary object.
				PostSummary postSummary = parsePostSummary(jsonSummary, tier);
				postSummaries.add(postSummary);
			}
			tierSummaries.put(tier, postSummaries);
		}
		return tierSummaries;
	}

	private PostSummary parsePostSummary(JSONObject jsonPostSummary, String tier) throws JSONException {
		return PostParser.parsePostSummary(jsonPostSummary, tier);
	}
}
