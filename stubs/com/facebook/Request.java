package com.facebook;

import com.facebook.model.GraphUser;

/**
 * Stand-in for a Facebook graph request. Without an open session the graph has no user to give:
 * executeAsync answers the callback with none.
 */
public class Request {
	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	private final GraphUserCallback callback;

	private Request(GraphUserCallback _callback) {
		callback = _callback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(callback);
	}

	public void executeAsync() {
		callback.onCompleted(null, new Response());
	}
}
