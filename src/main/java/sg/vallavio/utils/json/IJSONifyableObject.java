package sg.vallavio.utils.json;

import org.json.JSONObject;

/**
 * An object that can write itself as JSON, e.g. to cross the service boundary or to be stored.
 */
public interface IJSONifyableObject {
	public JSONObject toJSON();
}
