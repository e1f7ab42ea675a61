/*
 * Builds a list of ProgramItem from the "programs" array of a config, storing the given config as
 * the one parse() will use next. Unlike the event parser, a missing "programs" array yields an
 * empty list rather than null.
 */
package sg.vallavio.app.config.parser.program;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sg.vallavio.app.config.parser.IConfigParser;
import sg.vallavio.views.controllers.program.ProgramItem;

public class ProgramGlobalParser implements IConfigParser {
    protected JSONObject config;

    public ProgramGlobalParser(JSONObject _config) {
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
        ArrayList<ProgramItem> items = new ArrayList<ProgramItem>();
        try
        {
            config = _config;
            JSONArray json_programs = config.getJSONArray("programs");

            int numPrograms = json_programs.length();
            for(int i=0; i<numPrograms; i++) {
                // A bad or null-loading entry is skipped on its own while the other entries are
                // kept, e.g. three entries with the second malformed give two items.
                try {
                    ProgramItem programItem = ProgramItem.LoadFromJSON(json_programs.getJSONObject(i));
                    if (programItem != null)
                        items.add(programItem);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return items;
    }
}
