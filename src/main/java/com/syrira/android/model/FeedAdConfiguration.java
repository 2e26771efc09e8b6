package com.syrira.android.model;

import java.io.Serializable;

public class FeedAdConfiguration implements Serializable {

	/**
	 * Fixed so serialized instances stay readable while the fields stay compatible.
	 */
	private static final long serialVersionUID = -4065123864191998986L;
	
	private int adsStartPosition;
	private int adsInterval;
	private boolean adsEnabled;

	/**
	 * Argument order is (enabled, start, interval).
	 */
	public FeedAdConfiguration(boolean adsEnabled, int adsStartPosition, int adsInterval) {
		this.adsEnabled = adsEnabled;
		this.adsStartPosition = adsStartPosition;
		this.adsInterval = adsInterval;
	}

	/**
	 * 
	 * @return True if ads are enabled.
	 */
	public boolean isAdsEnabled() {
		return adsEnabled;
	}

	public void setAdsEnabled(boolean adsEnabled) {
		this.adsEnabled = adsEnabled;
	}

	/**
	 * 
	 * @return The starting position of ads in the feed.
	 */
	public int getAdsStartPosition() {
		return adsStartPosition;
	}

	/**
	 * 
	 * @param adsStartPosition The starting position of ads in the feed.
	 */
	public void setAdsStartPosition(int adsStartPosition) {
		this.adsStartPosition = adsStartPosition;
	}

	/**
	 * 
	 * @return The interval space between ads in the feed.
	 */
	public int getAdsInterval() {
		return adsInterval;
	}

	public void setAdsInterval(int adsInterval) {
		this.adsInterval = adsInterval;
	}
}
