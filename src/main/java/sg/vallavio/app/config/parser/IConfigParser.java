package sg.vallavio.app.config.parser;

import org.json.JSONObject;

/**
 * Each parser keeps a config from its constructor. The result type depends on the implementation:
 * the raw JSON, an "extra" value, a list of items, or a list of station ids.
 */
public interface IConfigParser {
	/**
	 * Parsing using config object initialised from constructor
	 */
	Object parse();

	/**
	 * Parsing using different JSONObject config, on top of passed extra parameters
	 */
	Object parse(JSONObject _config, Object... params);
}
