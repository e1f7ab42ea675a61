/*
 * Reads the "extra" value nested under the single "station" object of a config; parse() applies
 * this to the stored config.
 */
package sg.vallavio.app.config.parser.admanager;

import org.json.JSONException;
import org.json.JSONObject;

import sg.vallavio.app.config.parser.IConfigParser;

public class AdManagerStationParser implements IConfigParser {
	protected JSONObject config;

	public AdManagerStationParser(JSONObject _config) {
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
			json_extra = _config.get("station");
			json_extra = ((JSONObject)json_extra).get("extra");
		} catch (JSONException e) {
			e.printStackTrace();
			// Needed because json_extra may already hold the station object when only the "extra"
			// lookup failed.
			json_extra = null;
		}
		return json_extra;
	}
}
