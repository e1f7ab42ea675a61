package sg.vallavio.api;

import org.json.JSONArray;

/**
 * The broadcast languages of a station, sent along with stream and ad requests so the ad server
 * can match its spots. No language list is known for this app's station, so the answer is null
 * and the requests carry no language part.
 */
public class StationLanguage {
	public JSONArray getStationLanguage(String stationId) {
		return null;
	}
}
