/*
 * Returns the ad manager config as given: parse() yields the stored object and parse with
 * arguments yields its argument, with no lookup.
 */
package sg.vallavio.app.config.parser.admanager;

import org.json.JSONObject;

import sg.vallavio.app.config.parser.IConfigParser;

public class AdManagerGlobalParser implements IConfigParser {
	protected JSONObject config;

	public AdManagerGlobalParser(JSONObject _config) {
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
		return _config;
	}
}
