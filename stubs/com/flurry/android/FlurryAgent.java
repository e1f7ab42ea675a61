package com.flurry.android;

import android.content.Context;

import java.util.Map;

/**
 * Stand-in for the Flurry analytics agent (its old API is not available here): takes the
 * sessions, events and page views and sends nothing.
 */
public class FlurryAgent {
	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEndSession(Context context) {
	}

	public static void onEvent(String eventName) {
	}

	public static void onEvent(String eventName, Map<String, String> parameters) {
	}

	public static void onPageView() {
	}
}
