/*
 * Stand-in for Adobe's ADMS_Measurement (analytics): it sends nothing; it logs each call and keeps
 * every tracked app state (its name and a copy of its context data) in memory, in the order
 * tracked, readable through getTrackedStates().
 */
package com.adobe.adms.measurement;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class ADMS_Measurement {

	private static final String TAG = "ADMS_Measurement";

	private static ADMS_Measurement instance;
	private static final List<TrackedState> trackedStates = new ArrayList<TrackedState>();

	public static synchronized ADMS_Measurement sharedInstance() {
		if (instance == null) {
			instance = new ADMS_Measurement();
		}
		return instance;
	}

	public static ADMS_Measurement sharedInstance(Activity activity) {
		Log.v(TAG, "sharedInstance(" + activity + ")");
		return sharedInstance();
	}

	/**
	 * The report suite and server are only logged, unlike Adobe's library, which uses them as the
	 * target of later tracking calls.
	 */
	public void configureMeasurement(String reportSuiteIds, String trackingServer) {
		Log.v(TAG, "configureMeasurement(" + reportSuiteIds + ", " + trackingServer + ")");
	}

	public void setSSL(boolean ssl) {
		Log.v(TAG, "setSSL(" + ssl + ")");
	}

	public void setDebugLogging(boolean debugLogging) {
		Log.v(TAG, "setDebugLogging(" + debugLogging + ")");
	}

	public void startActivity(Activity activity) {
		Log.v(TAG, "startActivity(" + activity + ")");
	}

	public void stopActivity() {
		Log.v(TAG, "stopActivity()");
	}

	public void trackAppState(String appState, Hashtable<String, Object> contextData) {
		Log.v(TAG, "trackAppState(" + appState + ", " + contextData + ")");
		synchronized (trackedStates) {
			trackedStates.add(new TrackedState(appState, new Hashtable<String, Object>(contextData)));
		}
	}

	/**
	 * Every app state tracked so far in this process, oldest first.
	 */
	public static List<TrackedState> getTrackedStates() {
		synchronized (trackedStates) {
			return new ArrayList<TrackedState>(trackedStates);
		}
	}

	public static class TrackedState {
		public final String appState;
		public final Hashtable<String, Object> contextData;

		TrackedState(String appState, Hashtable<String, Object> contextData) {
			this.appState = appState;
			this.contextData = contextData;
		}
	}
}
