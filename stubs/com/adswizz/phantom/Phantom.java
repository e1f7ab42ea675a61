package com.adswizz.phantom;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.adswizz.phantom.handlers.AdRequestHandlerInterface;
import com.adswizz.utils.PhantomError;

/**
 * Stand-in for the AdsWizz Phantom video ad SDK (not available here). There is no ad server behind
 * it: every request is answered, on the main thread, with an error, as the SDK does when no ad
 * comes, so the app goes on to the radio. Tracking sends nothing.
 */
public class Phantom {

	public void requestAd(AdRequestObjectInterface request, final AdRequestHandlerInterface handler, Context context)
			throws IllegalAccessException, NoSuchFieldException {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				handler.onResponseError(new PhantomError());
			}
		});
	}

	public void trackEvent(AdResponse response, String eventName) {
	}
}
