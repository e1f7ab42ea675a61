package com.adswizz.phantom;

/**
 * Stand-in for the AdsWizz Phantom ad response: the video's media file and its click-through.
 */
public class AdResponse {
	public static class MediaFile {
		public String source;
	}

	public MediaFile mediaFile = new MediaFile();
	public String clickThru;
}
