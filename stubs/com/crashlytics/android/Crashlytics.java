package com.crashlytics.android;

import android.content.Context;

/**
 * Stand-in for the Crashlytics crash reporter (an outside service, not reachable here): starting it
 * does nothing, and crashes stay with the app's own handler.
 */
public class Crashlytics {
	public static void start(Context context) {
	}
}
