package com.facebook.model;

import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK's graph user: the user's profile as JSON.
 */
public interface GraphUser {
	JSONObject getInnerJSONObject();
}
