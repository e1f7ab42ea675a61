package com.adswizz.phantom;

/**
 * Stand-in for the AdsWizz Phantom ad request: the fields the app fills in.
 */
public class AdRequestObjectInterface {
	public int timeout;
	public String zoneId;
	public String server;
	public String tagsArray;
}
