package sg.vallavio.ads;

import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;

import sg.vallavio.analytics.Analytics;
import sg.vallavio.app.common.RadioactiveApp;
import sg.vallavio.utils.HttpUtils;
import sg.vallavio.utils.ResourceFile;
import sg.vallavio.utils.StringUtils;

/**
 * Holds the ads by category and picks the next one to play. The ads document, and the stored copy
 * with play statistics, is
 *{
 *   ads: { "<category>": [ <ad>, ... ], ... }   // categories: audio, video, splash, or a rotator's own
 *}
 * with each ad as Ad.fromJSON reads it.
 */
public class AdsManager {
	static public final String kJSON_ads = "ads";
	static public final String kPrefs__adsManager = "AdsManager";

	// category -> ads, in document order
	private final Map<String, List<Ad>> ads = new LinkedHashMap<String, List<Ad>>();

	/**
	 * The stored ads with their statistics; an empty manager when nothing is stored.
	 */
	public static AdsManager load() {
		AdsManager manager = new AdsManager();
		String stored = PreferenceManager.getDefaultSharedPreferences(RadioactiveApp.shared).getString(kPrefs__adsManager, null);
		if (!StringUtils.IsNullOrEmpty(stored)) {
			try {
				manager.ads.putAll(manager.readAds(new JSONObject(stored)));
			} catch (JSONException e) {
				Log.e(RadioactiveApp.LOG_TAG, "AdsManager: stored ads unreadable " + e.getMessage());
			}
		}
		return manager;
	}

	/**
	 * Takes the ads listed in the document: an ad already held keeps its statistics, ads no longer
	 * listed are dropped with their files. A null document changes nothing.
	 */
	public synchronized void updateFromConfig(JSONObject config) {
		if (config == null)
			return;

		Map<String, List<Ad>> updated = readAds(config);
		Set<ResourceFile> files = new HashSet<ResourceFile>();
		for (List<Ad> list : updated.values()) {
			for (Ad ad : list) {
				files.add(ad.file());
			}
		}
		for (List<Ad> list : ads.values()) {
			for (Ad ad : list) {
				if (!files.contains(ad.file()))
					ad.deleteFile();
			}
		}
		ads.clear();
		ads.putAll(updated);
		save();
	}

	/**
	 * The ads document is JSON only; an XML config carries no ads.
	 */
	public void updateFromConfig(Document config) {
	}

	/**
	 * URLs of the ad files to download; with bSkipExpired, only of ads that have not expired.
	 */
	public synchronized Set<String> allURLs(boolean bSkipExpired) {
		Set<String> urls = new HashSet<String>();
		for (List<Ad> list : ads.values()) {
			for (Ad ad : list) {
				if (ad.file().bFilePathIsUrl && !(bSkipExpired && ad.hasExpired()))
					urls.add(ad.file().filePath);
			}
		}
		return urls;
	}

	/**
	 * The playable ad of highest priority in the given categories for the station (null: ads for
	 * any station only); ties go to the ad played least recently. Null when none can play.
	 */
	public synchronized Ad nextPlayableAd(String stationIdOrNull, String... categories) {
		Ad next = null;
		for (String category : categories) {
			List<Ad> list = ads.get(category);
			if (list == null)
				continue;
			for (Ad ad : list) {
				if (!ad.canPlayForStation(stationIdOrNull))
					continue;
				if (next == null || ad.priority() > next.priority()
						|| (ad.priority() == next.priority() && ad.timeLastPlayed() < next.timeLastPlayed()))
					next = ad;
			}
		}
		return next;
	}

	/**
	 * Called by Ad.set_played: tells the ad server and the analytics, and keeps the statistics.
	 */
	void report_played(Ad ad) {
		if (!StringUtils.IsNullOrEmpty(ad.reportUrl()))
			HttpUtils.PINGUrl(ad.reportUrl());
		Analytics.ReportAdDisplayed(ad.id);
		save();
	}

	// Reads {ads: {category: [ad, ...]}}, keeping the ads already held (and their statistics).
	private Map<String, List<Ad>> readAds(JSONObject json) {
		Map<String, List<Ad>> result = new LinkedHashMap<String, List<Ad>>();
		JSONObject categories = json.optJSONObject(kJSON_ads);
		if (categories == null)
			return result;

		Iterator<String> keys = categories.keys();
		while (keys.hasNext()) {
			String category = keys.next();
			JSONArray list = categories.optJSONArray(category);
			if (list == null)
				continue;
			List<Ad> categoryAds = new ArrayList<Ad>();
			for (int i = 0; i < list.length(); i++) {
				JSONObject jsonAd = list.optJSONObject(i);
				Ad ad = (jsonAd == null) ? null : Ad.fromJSON(jsonAd);
				if (ad == null || categoryAds.contains(ad))
					continue;
				Ad held = heldAd(category, ad);
				if (held != null) {
					held.updateFromReference(ad);
					ad = held;
				}
				ad.manager = this;
				ad.managerKey = category;
				categoryAds.add(ad);
			}
			result.put(category, categoryAds);
		}
		return result;
	}

	private Ad heldAd(String category, Ad ad) {
		List<Ad> list = ads.get(category);
		int index = (list == null) ? -1 : list.indexOf(ad);
		return index < 0 ? null : list.get(index);
	}

	private synchronized void save() {
		JSONObject categories = new JSONObject();
		try {
			for (Map.Entry<String, List<Ad>> entry : ads.entrySet()) {
				JSONArray list = new JSONArray();
				for (Ad ad : entry.getValue()) {
					list.put(ad.toJSON());
				}
				categories.put(entry.getKey(), list);
			}
			PreferenceManager.getDefaultSharedPreferences(RadioactiveApp.shared).edit()
				.putString(kPrefs__adsManager, new JSONObject().put(kJSON_ads, categories).toString()).commit();
		} catch (JSONException e) {
			Log.e(RadioactiveApp.LOG_TAG, "AdsManager: ads not saved " + e.getMessage());
		}
	}
}
