package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

/**
 * Stand-in for Google Play services' advertising id client. Play services are not available
 * here, so asking for the id always throws GooglePlayServicesNotAvailableException.
 */
public class AdvertisingIdClient {
	public static final class Info {
		private final String id;

		public Info(String _id) { id = _id; }

		public String getId() { return id; }
	}

	public static Info getAdvertisingIdInfo(Context context) throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
		throw new GooglePlayServicesNotAvailableException(1);
	}
}
