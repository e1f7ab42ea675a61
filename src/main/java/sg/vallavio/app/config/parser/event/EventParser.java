/*
 * Builds a list of EventItem from the "events" array of a config. Each call to parse with
 * arguments also replaces the stored config, so a later parse() rereads the last object given.
 */
package sg.vallavio.app.config.parser.event;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sg.vallavio.app.config.parser.IConfigParser;
import sg.vallavio.views.controllers.event.EventItem;

public class EventParser implements IConfigParser {
    protected JSONObject config;

    public EventParser(JSONObject _config) {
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
        try
        {
            config = _config;
            JSONArray json_events = _config.getJSONArray("events");
            List<EventItem> list = new ArrayList<EventItem>();

            int numEvents = json_events.length();
            for(int i=0; i<numEvents; i++) {
                // Entries that throw while loading are logged and skipped, and entries that load
                // as null are dropped, so the list can be shorter than the array.
                try {
                    EventItem eventItem = EventItem.LoadFromJSON(json_events.getJSONObject(i));
                    if (eventItem != null)
                        list.add(eventItem);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return list;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached when "events" is missing or not an array; callers get null here, not an empty
        // list.
        return null;
    }
}
