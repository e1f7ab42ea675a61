package com.adswizz.phantom.handlers;

import com.adswizz.phantom.AdResponse;
import com.adswizz.utils.PhantomError;

/**
 * Stand-in for the AdsWizz Phantom request callback.
 */
public interface AdRequestHandlerInterface {
	public void onResponseError(PhantomError error);
	public void onResponseReady(AdResponse response);
}
