package com.adswizz.utils;

/**
 * Stand-in for the AdsWizz Phantom error: only passed to the request callback.
 */
public class PhantomError {
}
