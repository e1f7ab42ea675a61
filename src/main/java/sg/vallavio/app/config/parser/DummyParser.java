/*
 * Pass-through parser that hands back JSON unchanged: parse() returns the stored object, and parse
 * with arguments returns the object given and ignores both params and the stored one.
 */
package sg.vallavio.app.config.parser;

import org.json.JSONObject;

public class DummyParser implements IConfigParser {

    protected JSONObject config;

    public DummyParser(JSONObject _config) {
        this(_config, new Object[]{false});
    }

    public DummyParser(JSONObject _config, Object[] params) {
        config = _config;
    }

    public void setConfig(JSONObject _config) {
        config = _config;
    }

    @Override
    public Object parse() {
        return config;
    }

    @Override
    public Object parse(JSONObject _config, Object... params) {
        return _config;
    }
}
