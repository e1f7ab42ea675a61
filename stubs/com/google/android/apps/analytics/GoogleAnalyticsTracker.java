package com.google.android.apps.analytics;

import android.content.Context;

/**
 * Stand-in for the old Google Analytics tracker (not available here): one shared tracker that
 * takes sessions, events, custom variables and page views and sends nothing.
 */
public class GoogleAnalyticsTracker {
	private static final GoogleAnalyticsTracker instance = new GoogleAnalyticsTracker();

	public static GoogleAnalyticsTracker getInstance() {
		return instance;
	}

	public void startNewSession(String accountId, int dispatchPeriod, Context context) {
	}

	public void trackEvent(String category, String action, String label, int value) {
	}

	public boolean setCustomVar(int index, String name, String value) {
		return true;
	}

	public void trackPageView(String page) {
	}

	public void stopSession() {
	}
}
