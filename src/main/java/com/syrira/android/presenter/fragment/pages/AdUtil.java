/*
 * Builds the same ad-targeting key/value pairs in two forms: an Android Bundle and a flat
 * "key:value," string. Both methods add a fixed posts tag, a hashed device id, a fixed location
 * and a running ad number that the two share. When a post is given, they also add its id, author,
 * section fields and the velocity flag.
 */
package com.syrira.android.presenter.fragment.pages;

import android.content.Context;
import android.os.Bundle;

import com.syrira.android.model.pojo.AbstractPost;
import com.syrira.android.util.Hasher;

public class AdUtil
{
	
	public static String MOPUB_AD_ID = "YOUR_MOPUB_AD_UNIT_ID";
	/**
	 * Shared by both builders and bumped on every call. If getExtrasBundle runs and then getExtras
	 * runs, they carry adNum 0 and then 1.
	 */
	private static int adNum = 0;
	
	private AdUtil()
	{
		// noop
	}
	
	public static Bundle getExtrasBundle(final Context context, final AbstractPost article,
	                                     final boolean fromVelocity) {
		
		Bundle extras = new Bundle();
		
		extras.putString("posts", "appv2");
		extras.putString("d_id", Hasher.getHashedAndroidId(context));
		extras.putString("location", "left");
		// Post-increment stores the current value and then advances the counter, so the first ad
		// gets 0.
		extras.putInt("adNum", adNum++);
		
		// With a null article only the four base entries are added and fromVelocity is ignored.
		if (article != null) {
			extras.putString("postid", article.getId());
			extras.putBoolean("valert", fromVelocity);
			extras.putString("authorid", article.getAuthorId());
			extras.putString("mpp", article.getMpp());
			extras.putString("sec0", article.getSec0());
			extras.putString("sec1", article.getSec1());
			extras.putString("sec2", article.getSec2());
		}
		
		return extras;
	}
	
	public static String getExtras(final Context context, final AbstractPost article,
	                               final boolean fromVelocity)
	{
		StringBuilder sb = new StringBuilder();
		
		addKeyVal(sb, "posts", "appv2");
		addKeyVal(sb, "d_id", Hasher.getHashedAndroidId(context));
		addKeyVal(sb, "location", "left");
		addKeyVal(sb, "adNum", adNum++);
		
		if (article != null)
		{
			addKeyVal(sb, "postid", article.getId());
			addKeyVal(sb, "valert", fromVelocity);
			addKeyVal(sb, "authorid", article.getAuthorId());
			addKeyVal(sb, "mpp", article.getMpp());
			addKeyVal(sb, "sec0", article.getSec0());
			addKeyVal(sb, "sec1", article.getSec1());
			addKeyVal(sb, "sec2", article.getSec2());
		}
		
		return sb.toString();
	}
	
	private static void addKeyVal(StringBuilder sb, String key, Object val)
	{
		// Every pair ends with a comma, so the result keeps a trailing one, as in
		// "posts:appv2,location:left,adNum:3,". A null value is written as the text "null".
		sb.append(key + ":" + val + ",");
	}
}
