package com.at;

import android.content.Context;

/**
 * Stand-in for the AT Internet tagger (an outside analytics service, not reachable here). It keeps
 * no settings and sends nothing.
 */
public class ATTag {
	public static ATTag init(Context context, String subdomain, String siteId, String subsiteId) {
		return new ATTag();
	}

	public void setModeHttps(boolean bHttps) {
	}

	public void setLogDomain(String logDomain) {
	}

	public void setModeDebug(boolean bDebug) {
	}
}
