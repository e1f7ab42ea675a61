package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.widget.FacebookDialog;

/**
 * Stand-in for the Facebook SDK's activity helper. onCreate makes a new, closed session the active
 * one and gives it the activity's status callback; no dialog is ever pending, so results are not
 * handed on.
 */
public class UiLifecycleHelper {
	private final Session.StatusCallback callback;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback _callback) {
		callback = _callback;
	}

	public void onCreate(Bundle savedInstanceState) {
		Session session = new Session();
		session.addCallback(callback);
		Session.setActiveSession(session);
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onStop() {
	}

	public void onDestroy() {
		Session session = Session.getActiveSession();
		if (session != null)
			session.removeCallback(callback);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data, FacebookDialog.Callback dialogCallback) {
	}
}
