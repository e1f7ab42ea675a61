/*
 * Extracts the "extra" value of the default station from a config, using the station layout
 * reported by the app to decide where that station lives. parse() works on the stored config, and
 * the result is null when the layout matches none of the three station types, no station matches,
 * or a lookup fails.
 */
package sg.vallavio.app.config.parser.admanager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sg.vallavio.app.common.RadioactiveApp;
import sg.vallavio.app.config.parser.IConfigParser;
import sg.vallavio.app.config.parser.ParserFactory;

public class AdManagerDefaultParser implements IConfigParser {
	protected JSONObject config;

	public AdManagerDefaultParser(JSONObject _config) {
		config = _config;
	}

	public void setConfig(JSONObject _config) {
		config = _config;
	}

	@Override
	public Object parse() {
		return parse(config);
	}

	@Override
	public Object parse(JSONObject _config, Object... params) {
		Object json_extra = null;

		try {
			ParserFactory.ParserType stationParserType = RadioactiveApp.shared.getStationConfigParser();
			//one station only
			if (stationParserType == ParserFactory.ParserType.USES_STATION_OBJECT) {
				json_extra = _config.getJSONObject("station").get("extra");
			}
			else
				//multiple stations, keyed by id
			if (stationParserType == ParserFactory.ParserType.USES_STATIONS_OBJECT) {
				json_extra = _config.getJSONObject("stations").getJSONObject(RadioactiveApp.shared.getDefaultStationId()).get("extra");
			}
			else
				//multiple stations in an array
			if (stationParserType == ParserFactory.ParserType.USES_STATIONS_ARRAY) {
				// Scans the array in order and takes the first station whose id equals the default
				// id; a station without an id throws, which ends the scan and leaves the result
				// null.
				JSONArray stationArray = _config.getJSONArray("stations");
				int numOfStations = stationArray.length();
				for(int i=0; i<numOfStations; i++) {
					JSONObject stationObj = stationArray.getJSONObject(i);
					//default by id
					if (stationObj.getString("id").equals(RadioactiveApp.shared.getDefaultStationId())) {
						json_extra = stationObj.get("extra");
						break;
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return json_extra;
	}
}
