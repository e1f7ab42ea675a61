package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' "not available" error; errorCode says why.
 */
public final class GooglePlayServicesNotAvailableException extends Exception {
	public final int errorCode;

	public GooglePlayServicesNotAvailableException(int _errorCode) {
		errorCode = _errorCode;
	}
}
