package com.at;

import android.util.Log;

/**
 * Stand-in for an AT Internet page tag: sending it only logs the page name.
 */
public class ATParams {
	private String page;

	public void setPage(String _page) {
		page = _page;
	}

	public void xt_sendTag() {
		Log.d("ATParams", "page tag: " + page);
	}
}
