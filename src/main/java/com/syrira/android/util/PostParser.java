/*
 * Builds Post and PostSummary objects from one JSON post record. Each public entry point creates
 * the object and runs parsePostCommon for the fields both types share. It then runs a
 * type-specific step: parsePostDetail for a full Post, or the private parsePostSummary for a
 * summary. Required keys are read with getString, getInt and getJSONObject, so a missing one
 * throws JSONException and the caller gets no object. Optional keys fall back to defaults.
 */
package com.syrira.android.util;

import com.syrira.android.model.pojo.AbstractPost;
import com.syrira.android.model.pojo.GalleryInfo;
import com.syrira.android.model.pojo.Post;
import com.syrira.android.model.pojo.PostSummary;
import com.syrira.android.util.helpers.DateUtil;
import com.syrira.android.util.helpers.JsonUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostParser {
	
	/**
	 * Fills the shared fields on toReturn and returns that same instance, so callers may ignore
	 * the return value, as parsePost does. The targeting, shares and images keys must hold
	 * objects, or a JSONException is thrown.
	 */
	private static AbstractPost parsePostCommon(JSONObject jsonObject, AbstractPost toReturn) throws JSONException {
		String id = jsonObject.getString("id");
		toReturn.setId(id);
		
		String tierSortKey = jsonObject.getString("sort_key");
		toReturn.setTierSortKey(tierSortKey);
		
		String title = jsonObject.getString("title");
		toReturn.setTitle(title);
		
		String channel = jsonObject.getString("channel_name");
		toReturn.setChannel(channel);
		
		JSONObject targeting = jsonObject.getJSONObject("targeting");
		// optString yields an empty string when a targeting key is absent, so a missing key never
		// leaves these section values or mpp null.
		String sec0 = targeting.optString("sec0");
		String sec1 = targeting.optString("sec1");
		String sec2 = targeting.optString("sec2");
		
		toReturn.setSec0(sec0);
		toReturn.setSec1(sec1);
		toReturn.setSec2(sec2);
		
		String mpp = targeting.optString("mpp");
		toReturn.setMpp(mpp);
		
		String author = jsonObject.getString("author");
		toReturn.setAuthor(author);
		
		// author_id is optional and becomes an empty string when absent, unlike author, which is
		// required.
		String authorId = jsonObject.optString("author_id");
		toReturn.setAuthorId(authorId);
		
		String link = jsonObject.getString("link");
		toReturn.setLink(link);

        String shortLink = jsonObject.getString("short_url");
        toReturn.setShortLink(shortLink);
		
		String postRfcDateString = jsonObject.getString("post_date_rfc");
		Date postDate = DateUtil.parseRfcDateString(postRfcDateString);
		toReturn.setPostDate(postDate);
		
		JSONObject shares = jsonObject.getJSONObject("shares");
		int sharesTotal = shares.getInt("total");
		toReturn.setSharesTotal(sharesTotal);
		// Only the total is required; a missing facebook or twitter count is stored as 0.
		int sharesFacebook = shares.optInt("facebook", 0);
		toReturn.setSharesFacebook(sharesFacebook);
		int sharesTwitter = shares.optInt("twitter", 0);
		toReturn.setSharesTwitter(sharesTwitter);
		
		int commentsCount = jsonObject.getInt("comments_count");
		toReturn.setCommentsCount(commentsCount);
		
		String url = jsonObject.getString("url");
		toReturn.setUrl(url);
		
		String leadType = jsonObject.getString("lead_type");
		toReturn.setLeadType(leadType);
		
		String commentsUrl = jsonObject.getString("comments_url");
		toReturn.setCommentsUrl(commentsUrl);
		
		JSONObject images = jsonObject.getJSONObject("images");
		
		// Copies every key of the images object into a map, reading each value as a string; an
		// empty object gives an empty map.
		HashMap<String, String> imagesMap = new HashMap<String, String>();
		@SuppressWarnings("unchecked")
		Iterator<String> myIter = images.keys();
		while (myIter.hasNext()) {
		    String key = myIter.next();
		    String imageUrl = images.getString(key);
		    imagesMap.put(key, imageUrl);
		}
		toReturn.setImages(imagesMap);
		
		JSONArray velocityArray = jsonObject.getJSONArray("velocity");
		ArrayList<Integer> velocity = JsonUtil.convertJsonArrayToIntArray(velocityArray);
		toReturn.setVelocity(velocity);
		
		return toReturn;
	}
	
	/**
	 * Adds the body and gallery data a full Post needs, and runs after parsePostCommon on the same
	 * instance. content.full, content.plain and a shortcode_data.gallery array are all required.
	 */
	private static Post parsePostDetail(JSONObject jsonObject, Post toReturn) throws JSONException {
		JSONObject content = jsonObject.getJSONObject("content");
		String htmlContent = content.getString("full");
		toReturn.setContentHtml(htmlContent);
		
		String plainContent = content.getString("plain");
		toReturn.setContentPlain(plainContent);
		
		JSONObject shortcodeData = jsonObject.getJSONObject("shortcode_data");
		JSONArray galleryArray = shortcodeData.getJSONArray("gallery");
		
		// Builds one GalleryInfo per array entry, in array order, each given the post being
		// filled; an empty array gives a zero-length array, not null.
		GalleryInfo[] galleries = new GalleryInfo[galleryArray.length()];
		for(int i=0; i<galleries.length; i++) {
			galleries[i] = new GalleryInfo(toReturn, galleryArray.getJSONObject(i));
		}
		toReturn.setGalleries(galleries);

		return toReturn;
	}

	/**
	 * Summaries take only the excerpt from the content object, not the full or plain text.
	 */
	private static PostSummary parsePostSummary(JSONObject jsonObject, PostSummary toReturn) throws JSONException {
		JSONObject content = jsonObject.getJSONObject("content");
		String excerpt = content.getString("excerpt");
		toReturn.setContentExcerpt(excerpt);

		return toReturn;
	}
	
	public static Post parsePost(String jsonString) throws JSONException {
		JSONObject jsonObject = new JSONObject(jsonString);
		return parsePost(jsonObject);
	}
	
	public static Post parsePost(JSONObject jsonObject) throws JSONException {
		Post toReturn = new Post();
		
		parsePostCommon(jsonObject, toReturn);
		parsePostDetail(jsonObject, toReturn);
		
		return toReturn;
	}
	
	public static PostSummary parsePostSummary(String jsonString, String tier) throws JSONException {
		JSONObject jsonObject = new JSONObject(jsonString);
		return parsePostSummary(jsonObject, tier);
	}
	
	/**
	 * The tier is set before parsing because the JSON does not supply it.
	 */
	public static PostSummary parsePostSummary(JSONObject jsonObject, String tier) throws JSONException {
		PostSummary toReturn = new PostSummary();
		toReturn.setTier(tier);
		
		parsePostCommon(jsonObject, toReturn);
		// Resolves to the private overload because the second argument is a PostSummary, not a
		// String.
		parsePostSummary(jsonObject, toReturn);
		
		return toReturn;
	}
}
