package sg.vallavio.adswizz;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The AdsWizz zones of one station, as the zone configuration server gives them for its stream:
 *{
 *   afrBaseUrl: <string>,        // ad request URL, ending where the zone id goes
 *   imagePrerollZoneId: <int>, imageMidrollZoneId: <int>,   // companion banners from the stream
 *   textPrerollZoneId: <int>, textMidrollZoneId: <int>,     // companion texts from the stream
 *   splashVideoZoneId: <int>,    // launch video
 *   songCompanionZoneId: <int>,  // banner for each new song
 *   songCompanionDuration: <ms>  // how long that banner shows
 *}
 */
public class Adswizz {
	private final String afrBaseUrl;
	private final int imagePrerollZoneId;
	private final int imageMidrollZoneId;
	private final int textPrerollZoneId;
	private final int textMidrollZoneId;
	private final int splashVideoZoneId;
	private final int songCompanionZoneId;
	private final long songCompanionDuration;

	public Adswizz(JSONObject json) throws JSONException {
		afrBaseUrl = json.getString("afrBaseUrl");
		imagePrerollZoneId = json.getInt("imagePrerollZoneId");
		imageMidrollZoneId = json.getInt("imageMidrollZoneId");
		textPrerollZoneId = json.getInt("textPrerollZoneId");
		textMidrollZoneId = json.getInt("textMidrollZoneId");
		splashVideoZoneId = json.getInt("splashVideoZoneId");
		songCompanionZoneId = json.getInt("songCompanionZoneId");
		songCompanionDuration = json.getLong("songCompanionDuration");
	}

	public String getAfrBaseUrl() {
		return afrBaseUrl;
	}

	public int getImagePrerollZoneId() {
		return imagePrerollZoneId;
	}

	public int getImageMidrollZoneId() {
		return imageMidrollZoneId;
	}

	public int getTextPrerollZoneId() {
		return textPrerollZoneId;
	}

	public int getTextMidrollZoneId() {
		return textMidrollZoneId;
	}

	public int getSplashVideoZoneId() {
		return splashVideoZoneId;
	}

	public int getSongCompanionZoneId() {
		return songCompanionZoneId;
	}

	public long getSongCompanionDuration() {
		return songCompanionDuration;
	}
}
