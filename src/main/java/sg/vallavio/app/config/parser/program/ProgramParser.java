/*
 * Keeps a station name taken from a leading String parameter and otherwise passes the config
 * through unchanged. parse() feeds the stored name back in, so the name survives repeated calls.
 */
package sg.vallavio.app.config.parser.program;

import org.json.JSONObject;

import sg.vallavio.app.config.parser.IConfigParser;

public class ProgramParser implements IConfigParser {
    protected JSONObject config;
    protected String stationName;

    public ProgramParser(JSONObject _config) {
        // The default Boolean false is not a String, so stationName stays null until a name is set
        // or passed to parse.
        this(_config, new Object[]{false});
    }

    public ProgramParser(JSONObject _config, Object[] params) {
        config = _config;
        if (params.length > 0) {
            if (params[0] instanceof String) {
                stationName = (String)params[0];
            }
        }
    }

    public void setConfig(JSONObject _config) {
        config = _config;
    }

    public void setStationsName(String _stationName) {
        stationName = _stationName;
    }

    @Override
    public Object parse() {
        return parse(config, stationName);
    }

    @Override
    public Object parse(JSONObject _config, Object... params) {
        if (params.length > 0) {
            if (params[0] instanceof String) {
                stationName = (String)params[0];
            }
        }
        return _config;
    }
}
