/*
 * Holds one sponsorship window with the logo URL and tracker key that go with it. Every field is
 * fixed at construction, and isSponsorshipActive compares the window with the clock on each call.
 */
package com.syrira.android.model;

import java.util.Date;

/**
 * The splash page's sponsorship: while it runs, the splash shows the sponsor's logo and calls the
 * tracker pixel with the tracker key.
 */
public class SplashAdConfiguration {

	private final Date startDate;
	private final Date endDate;
	private final String logoUrl;
	private final String trackerKey;

	public SplashAdConfiguration(Date startDate, Date endDate, String logoUrl, String trackerKey) {
		this.startDate = startDate;
		this.endDate = endDate;
		this.logoUrl = logoUrl;
		this.trackerKey = trackerKey;
	}

	/**
	 * 
	 * @return True if now lies between the start and end dates, both included. A date that could
	 *         not be parsed (null) leaves the sponsorship inactive.
	 */
	public boolean isSponsorshipActive() {
		// The clock is read on every call, so the same object can switch from active to inactive
		// while it is held.
		Date now = new Date();
		// With start equal to end equal to now, both inclusive tests pass, so even a window of a
		// single instant counts as active.
		return startDate != null && endDate != null && !now.before(startDate) && !now.after(endDate);
	}

	public String getLogoUrl() {
		return logoUrl;
	}

	public String getTrackerKey() {
		return trackerKey;
	}
}
