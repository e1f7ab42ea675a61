/*
 * Holds one companion ad's fields and converts them to and from JSON. toJSON writes each field
 * under its kJSON_ key, with the enums written as their names, and the JSON constructor reads them
 * back. On reading, absent or JSON-null keys become null and an absent duration becomes -1, so a
 * round trip keeps unset fields unset. Unknown enum names raise AdswizzParserException. The
 * insertion type may be absent in JSON but cannot be set to null through its setter.
 */
package sg.vallavio.adswizz;

import org.json.JSONException;
import org.json.JSONObject;

import sg.vallavio.utils.json.IJSONifyableObject;
import sg.vallavio.utils.json.JSONUtils;

/**
 * An AdsWizz companion ad read from the stream metadata or fetched for a song: its context, how
 * long it shows, the ad server's HTML and the text ad. It crosses the service as its JSON.
 */
public class AdswizzParserResult implements IJSONifyableObject {
	/**
	 * toJSON and the JSON constructor share these key names, so renaming one stops earlier-written
	 * JSON from reading back fully.
	 */
	static public final String kJSON_adswizzContext = "adswizzContext";
	static public final String kJSON_durationMillis = "durationMillis";
	static public final String kJSON_insertionType = "insertionType";
	static public final String kJSON_adType = "adType";
	static public final String kJSON_adsFullUrl = "adsFullUrl";
	static public final String kJSON_adsText = "adsText";
	static public final String kJSON_rawAfrHtmlResponse = "rawAfrHtmlResponse";
	static public final String kJSON_imageUrl = "imageUrl";
	static public final String kJSON_clickThroughUrl = "clickThroughUrl";

	public enum AdsWizzInsertionType {
		preroll, midroll
	}

	public enum adsWizzAdType {
		image, flash
	}

	private String adswizzContext = null;
	/**
	 * -1 marks an unset duration; the JSON constructor falls back to the same -1 when the key is
	 * absent.
	 */
	private long durationMillis = -1;
	private AdsWizzInsertionType insertionType = null;
	private adsWizzAdType adType = null;
	private String adsFullUrl = null;
	private String adsText = null;
	private String rawAfrHtmlResponse = null;
	private String imageUrl = null;
	private String clickThroughUrl = null;

	public AdswizzParserResult() {
	}

	/**
	 * Reads back what toJSON writes.
	 */
	public AdswizzParserResult(JSONObject json) throws AdswizzParserException {
		adswizzContext = optString(json, kJSON_adswizzContext);
		durationMillis = json.optLong(kJSON_durationMillis, -1);
		try {
			String type = optString(json, kJSON_insertionType);
			// valueOf needs the exact constant name, case included: "midroll" reads, but "Midroll"
			// throws IllegalArgumentException, which the catch turns into AdswizzParserException
			// so callers handle a single checked type.
			insertionType = (type == null) ? null : AdsWizzInsertionType.valueOf(type);
			type = optString(json, kJSON_adType);
			adType = (type == null) ? null : adsWizzAdType.valueOf(type);
		} catch (IllegalArgumentException e) {
			throw new AdswizzParserException(e.getMessage());
		}
		adsFullUrl = optString(json, kJSON_adsFullUrl);
		adsText = optString(json, kJSON_adsText);
		rawAfrHtmlResponse = optString(json, kJSON_rawAfrHtmlResponse);
		imageUrl = optString(json, kJSON_imageUrl);
		clickThroughUrl = optString(json, kJSON_clickThroughUrl);
	}

	// null for a missing key
	private static String optString(JSONObject json, String key) {
		// isNull is true both for an absent key and for JSON null, so either case yields null;
		// plain optString would return the empty string for an absent key.
		return json.isNull(key) ? null : json.optString(key);
	}

	@Override
	public JSONObject toJSON() {
		JSONObject obj = JSONUtils.createJSONObject(this);
		try {
			// null values leave their key out
			obj.put(kJSON_adswizzContext, adswizzContext);
			obj.put(kJSON_durationMillis, durationMillis);
			// Writing name() matches the valueOf lookup in the constructor, so the value survives
			// the round trip.
			obj.put(kJSON_insertionType, insertionType == null ? null : insertionType.name());
			obj.put(kJSON_adType, adType == null ? null : adType.name());
			obj.put(kJSON_adsFullUrl, adsFullUrl);
			obj.put(kJSON_adsText, adsText);
			obj.put(kJSON_rawAfrHtmlResponse, rawAfrHtmlResponse);
			obj.put(kJSON_imageUrl, imageUrl);
			obj.put(kJSON_clickThroughUrl, clickThroughUrl);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}

	public void setAdswizzContext(String _adswizzContext) {
		adswizzContext = _adswizzContext;
	}

	public String getAdswizzContext() {
		return adswizzContext;
	}

	public void setDurationMillis(long _durationMillis) {
		durationMillis = _durationMillis;
	}

	public long getDurationMillis() {
		return durationMillis;
	}

	/**
	 * The insertion type picks the ad zone; an ad from the stream without one cannot be placed.
	 */
	public void setInsertionType(AdsWizzInsertionType _insertionType) throws AdswizzParserException {
		// The JSON constructor may leave the type null, but this setter refuses null with the
		// checked exception instead of storing it.
		if (_insertionType == null)
			throw new AdswizzParserException("No insertionType");
		insertionType = _insertionType;
	}

	public AdsWizzInsertionType getInsertionType() {
		return insertionType;
	}

	public void setAdType(adsWizzAdType _adType) {
		adType = _adType;
	}

	public void setAdsFullUrl(String _adsFullUrl) {
		adsFullUrl = _adsFullUrl;
	}

	public void setAdsText(String _adsText) {
		adsText = _adsText;
	}

	public String getAdsText() {
		return adsText;
	}

	public void setRawAfrHtmlResponse(String _rawAfrHtmlResponse) {
		rawAfrHtmlResponse = _rawAfrHtmlResponse;
	}

	public String getRawAfrHtmlResponse() {
		return rawAfrHtmlResponse;
	}

	public void setImageUrl(String _imageUrl) {
		imageUrl = _imageUrl;
	}

	public void setClickThroughUrl(String _clickThroughUrl) {
		clickThroughUrl = _clickThroughUrl;
	}
}
