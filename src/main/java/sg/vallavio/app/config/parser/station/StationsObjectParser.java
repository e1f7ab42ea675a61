/*
 * Parses the "stations" object of a config, whose values are station objects keyed by name, into a
 * list of station ids, registering each station and caching its logo when bInitStations is set.
 * The list holds station.id as loaded, not the key it was stored under.
 */
package sg.vallavio.app.config.parser.station;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sg.vallavio.app.common.RadioactiveActivity;
import sg.vallavio.app.common.RadioactivePrefs;
import sg.vallavio.audio.MusicStation;
import sg.vallavio.utils.StringUtils;

public class StationsObjectParser extends StationParser {

    public StationsObjectParser(JSONObject _config) {
        super(_config);
    }

    public StationsObjectParser(JSONObject _config, Object[] params) {
        super(_config, params);
    }

    @Override
    public Object parse(JSONObject _config, Object... params) {
        super.parse(_config, params);
        List<String> orderedStations = new ArrayList<String>();

        try
        {
            JSONObject stationsObj = _config.getJSONObject("stations");
            // The ids follow the order in which names() returns the keys, not necessarily the file
            // order. For an object with no keys, names() returns null and no station is listed.
            JSONArray stationsObjArr = stationsObj.names();
            int numStations = stationsObjArr != null ? stationsObjArr.length() : 0;
            for(int i=0; i<numStations; i++) {
                // A value that is not an object throws and ends the loop; stations handled before
                // it remain in the list and, with the flag set, in availableStations.
                String stationName = stationsObjArr.getString(i);
                JSONObject stationObj = stationsObj.getJSONObject(stationName);

                MusicStation station = MusicStation.LoadFromJSON(stationObj);
                if (station != null) {
                    orderedStations.add(station.id);
                    if (bInitStations) {
                        if (!StringUtils.IsNullOrEmpty(station.logoUrl))
                            ((RadioactiveActivity) RadioactivePrefs.activity).service.doDownloadAndStoreToCache(station.logoUrl, true);
                        // Entries are keyed by station.id, so two keys whose stations share an id
                        // leave one map entry but two list entries.
                        RadioactivePrefs.shared().availableStations.put(station.id, station);
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return orderedStations;
    }
}
