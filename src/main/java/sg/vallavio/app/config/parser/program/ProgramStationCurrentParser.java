/*
 * Turns the "programs" array of a config into a list of ProgramItem, skipping entries that fail or
 * load as null, and records the given config as the one parse() reads next.
 */
package sg.vallavio.app.config.parser.program;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sg.vallavio.app.config.parser.IConfigParser;
import sg.vallavio.views.controllers.program.ProgramItem;

public class ProgramStationCurrentParser implements IConfigParser {
    protected JSONObject config;

    public ProgramStationCurrentParser(JSONObject _config) {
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
            // If "programs" is missing or not an array, the exception is logged and the empty list
            // created above is returned, so this method does not return null.
            JSONArray json_programs = config.getJSONArray("programs");

            int numPrograms = json_programs.length();
            for(int i=0; i<numPrograms; i++) {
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
