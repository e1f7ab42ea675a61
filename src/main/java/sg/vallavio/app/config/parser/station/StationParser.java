/*
 * Base for the station parsers: it holds the config and the bInitStations flag that decides
 * whether parsing also registers stations. A leading Boolean in params sets the flag; any other
 * first value leaves it unchanged.
 */
package sg.vallavio.app.config.parser.station;

import org.json.JSONObject;

import sg.vallavio.app.config.parser.IConfigParser;

public class StationParser implements IConfigParser {
    protected JSONObject config;
    protected boolean bInitStations;

    public StationParser(JSONObject _config) {
        this(_config, new Object[]{false});
    }

    public StationParser(JSONObject _config, Object[] params) {
        config = _config;
        if (params.length > 0) {
            if (params[0] instanceof Boolean) {
                bInitStations = (Boolean)params[0];
            }
        }
    }

    public void setConfig(JSONObject _config) {
        config = _config;
    }

    public void setInitStationsOption(boolean toInitStation) {
        bInitStations = toInitStation;
    }

    @Override
    public Object parse() {
        // Passes the current flag back in, and the call dispatches to the subclass parse, so
        // parse() on a subclass runs its full station parsing.
        return parse(config, bInitStations);
    }

    @Override
    public Object parse(JSONObject _config, Object... params) {
        if (params.length > 0) {
            if (params[0] instanceof Boolean) {
                bInitStations = (Boolean)params[0];
            }
        }
        return _config;
    }
}
