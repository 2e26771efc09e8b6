/*
 * Loads ad settings for three feed tiers and a splash ad from a JSON file in the app's internal
 * files directory, and serves them with built-in fallbacks. parse reads the file into one string
 * and passes it to parseConfigJson, which needs an "ads" object holding "new", "rising", "hot" and
 * "splash" objects; each one is converted field by field, keeping defaults for fields it cannot
 * read. The getters return defaults for anything not parsed, so callers get a non-null
 * configuration before parse, after a failed parse, or for an unknown tier.
 */
package com.syrira.android.model;

import android.content.Context;

import com.syrira.android.SyriraApp;
import com.syrira.android.util.feed.FeedTier;
import com.syrira.android.util.helpers.DateUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AdConfiguration {

	/**
	 * Fallbacks used when the file, a key or a whole section cannot be read; the two dates are
	 * given in epoch milliseconds.
	 */
	private static final boolean DEFAULT_VALUE_ON = true;
	private static final int DEFAULT_VALUE_EVERY = 6;
	private static final int DEFAULT_VALUE_START = 5;
	private static final Date DEFAULT_VALUE_START_DATE = new Date(1370059200000L);
	private static final Date DEFAULT_VALUE_END_DATE = new Date(1380600060000L);
	private static final String DEFAULT_VALUE_LOGO_URL = "http://syrira.com/clients/android/samsung_galaxy_s4.png";
	private static final String DEFAULT_VALUE_TRACKER_KEY = "samsungapphome";
	
	private static final String KEY_NEW = "new";
	private static final String KEY_HOT = "hot";
	private static final String KEY_RISING = "rising";
	private static final String KEY_SPLASH = "splash";
	private static final String KEY_ADS = "ads";
	private static final String KEY_ON = "on";
	private static final String KEY_EVERY = "every";
	private static final String KEY_START = "start";
	private static final String KEY_END = "end";

	private static final String KEY_LOGO = "logo";

	private static final String KEY_1X1 = "1x1key";

	/**
	 * Keyed by FeedTier key strings and filled only by a successful parseConfigJson; a later
	 * successful parse overwrites the same three keys.
	 */
	private HashMap<String, FeedAdConfiguration> feedAdsConfig;
	private SplashAdConfiguration splashAdConfig;

	public AdConfiguration() {
		feedAdsConfig = new HashMap<String, FeedAdConfiguration>();
	}

	public void parse(String filename) {
		String configStr = readConfigFile(filename);
		// A failed read yields an empty string, so parsing is skipped and any earlier
		// configuration stays in place.
		if (configStr != null && !configStr.isEmpty()) {
			parseConfigJson(configStr);
		}
	}

	/**
	 * 
	 * @param configJson JSON string
	 * @return True if parsing was succesful.
	 */
	public boolean parseConfigJson(String configJson) {
		boolean success = false;

		try {
			JSONObject jsonTopObject = new JSONObject(configJson);
			// If any of these five lookups throws, nothing below runs: the map and splash settings
			// keep their earlier values and false is returned.
			JSONObject jsonAdsObject = jsonTopObject.getJSONObject(KEY_ADS);
			JSONObject jsonNewAdObject = jsonAdsObject.getJSONObject(KEY_NEW);
			JSONObject jsonRisingAdObject = jsonAdsObject.getJSONObject(KEY_RISING);
			JSONObject jsonHotAdObject = jsonAdsObject.getJSONObject(KEY_HOT);
			JSONObject jsonSplashObject = jsonAdsObject.getJSONObject(KEY_SPLASH);

			feedAdsConfig.put(FeedTier.HOT.key, parseFeedAdConfig(jsonHotAdObject));
			feedAdsConfig.put(FeedTier.RISING.key, parseFeedAdConfig(jsonRisingAdObject));
			feedAdsConfig.put(FeedTier.NEW.key, parseFeedAdConfig(jsonNewAdObject));
			splashAdConfig = parseSplashAdConfig(jsonSplashObject);

			success = true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return success;
	}

	private FeedAdConfiguration parseFeedAdConfig(JSONObject jsonAdObject) {
		boolean on = DEFAULT_VALUE_ON;
		int every = DEFAULT_VALUE_EVERY;
		int start = DEFAULT_VALUE_START;

		try {
			// Fields are read in this order and the first missing one stops the reads, so earlier
			// fields keep parsed values and later ones keep defaults; for example {"on":false}
			// gives ads off, start 5, every 6.
			on = jsonAdObject.getBoolean(KEY_ON);
			every = jsonAdObject.getInt(KEY_EVERY);
			start = jsonAdObject.getInt(KEY_START);
		} catch (JSONException e) {
		}

		// The constructor takes (on, start, every), which is not the order the fields are read in
		// above.
		return new FeedAdConfiguration(on, start, every);
	}

	private SplashAdConfiguration parseSplashAdConfig(JSONObject jsonSplashObject) {
		Date startDate = DEFAULT_VALUE_START_DATE;
		Date endDate = DEFAULT_VALUE_END_DATE;
		String logoUrl = DEFAULT_VALUE_LOGO_URL;
		String trackerKey = DEFAULT_VALUE_TRACKER_KEY;

		try {
			// Dates are parsed only after all four strings are read: a missing "logo" leaves both
			// default dates, while a missing "1x1key" keeps the parsed logo but uses the default
			// dates and tracker key.
			String startDateStr = jsonSplashObject.getString(KEY_START);
			String endDateStr = jsonSplashObject.getString(KEY_END);
			logoUrl= jsonSplashObject.getString(KEY_LOGO);
			trackerKey = jsonSplashObject.getString(KEY_1X1);

			startDate = DateUtil.parseIso8601UtcDateString(startDateStr);
			endDate = DateUtil.parseIso8601UtcDateString(endDateStr);
		} catch (JSONException e) {
			//Use default values
		}
		
		return new SplashAdConfiguration(startDate, endDate, logoUrl, trackerKey);
	}

	private String readConfigFile(String filename) {
		Context context = SyriraApp.getContext();
		BufferedReader bufferReader = null;
		String line;
		StringBuilder jsonString = new StringBuilder();

		try {
			// Lines are appended with no separator, which leaves JSON content unchanged in
			// meaning.
			bufferReader = new BufferedReader(new FileReader(new File(context.getFilesDir(), filename)));

			while ((line = bufferReader.readLine()) != null) {
				jsonString.append(line);
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				// Runs on every path; the broad catch also covers the case where the reader was
				// never opened.
				bufferReader.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return jsonString.toString();
	}

	/**
	 * Returns the ad configuration for the specified feed tier. Returns the
	 * default ad configuration if an ad configuration cannot be found for the
	 * specified feed tier.
	 */
	public FeedAdConfiguration getFeedAdConfiguration(String feedTier) {
		FeedAdConfiguration feedAdConfig;

		// An unknown tier gets a new default instance on each call, and it is not stored in the
		// map.
		if (feedAdsConfig.containsKey(feedTier)) {
			feedAdConfig = feedAdsConfig.get(feedTier);
		} else {
			feedAdConfig = getDefaultFeedAdConfiguration();
		}

		return feedAdConfig;
	}

	private FeedAdConfiguration getDefaultFeedAdConfiguration() {
		return new FeedAdConfiguration(DEFAULT_VALUE_ON, DEFAULT_VALUE_START, DEFAULT_VALUE_EVERY);
	}

	/**
	 * Returns the configuration for the splash ad. Returns the default splash ad configuration
	 * if the configuration could not be retrieved from the JSON config file.
	 */
	public SplashAdConfiguration getSplashAdConfiguration() {
		SplashAdConfiguration splashAdConfiguration = null;
		
		// Stays null until a parseConfigJson call succeeds.
		if (splashAdConfig != null) {
			splashAdConfiguration = this.splashAdConfig;
		} else {
			splashAdConfiguration = this.getDefaultSplashAdConfiguration();
		}
		
		return splashAdConfiguration;
	}

	private SplashAdConfiguration getDefaultSplashAdConfiguration() {
		return new SplashAdConfiguration(DEFAULT_VALUE_START_DATE, DEFAULT_VALUE_END_DATE, DEFAULT_VALUE_LOGO_URL, DEFAULT_VALUE_TRACKER_KEY);
	}

}
