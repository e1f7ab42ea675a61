package com.facebook;

/**
 * Stand-in for the Facebook SDK's session states. Only CREATED and CLOSED_LOGIN_FAILED are ever
 * reached here, since no session opens.
 */
public enum SessionState {
	CREATED, OPENED, CLOSED_LOGIN_FAILED
}
