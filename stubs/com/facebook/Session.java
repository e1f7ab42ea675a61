package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Facebook SDK session. There is no Facebook sign-in service here: a session never
 * opens, and asking it to open (the login button) ends at once in CLOSED_LOGIN_FAILED, reported with
 * an exception to its status callbacks.
 */
public class Session {
	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	private static Session activeSession = null;

	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private SessionState state = SessionState.CREATED;

	public static Session getActiveSession() {
		return activeSession;
	}

	static void setActiveSession(Session session) {
		activeSession = session;
	}

	public boolean isOpened() {
		return state == SessionState.OPENED;
	}

	/**
	 * No login activity is ever started, so no result belongs to the session.
	 */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	void addCallback(StatusCallback callback) {
		callbacks.add(callback);
	}

	void removeCallback(StatusCallback callback) {
		callbacks.remove(callback);
	}

	public void open() {
		state = SessionState.CLOSED_LOGIN_FAILED;
		Exception error = new Exception("Facebook sign-in is not available");
		for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks))
			callback.call(this, state, error);
	}
}
