/*
 * Parses the "stations" array of a config into a list of station ids in array order, and when
 * bInitStations is set also caches each logo and registers each station in the shared
 * availableStations map.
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

public class StationsArrayParser extends StationParser {

    public StationsArrayParser(JSONObject _config) {
        super(_config);
    }

    public StationsArrayParser(JSONObject _config, Object[] params) {
        super(_config, params);
    }

    @Override
    public Object parse(JSONObject _config, Object... params) {
        super.parse(_config, params);

        List<String> orderedStations = new ArrayList<String>();
        try
        {
            JSONArray stationsObjArr = _config.getJSONArray("stations");
            int numStations = stationsObjArr.length();
            // No per-entry catch: a non-object entry throws, ends the loop, and returns the ids
            // gathered so far, with those earlier stations already registered.
            for(int i=0; i<numStations; i++) {
                JSONObject stationObj = stationsObjArr.getJSONObject(i);

                MusicStation station = MusicStation.LoadFromJSON(stationObj);
                if (station != null) {
                    orderedStations.add(station.id);
                    if (bInitStations) {
                        if (!StringUtils.IsNullOrEmpty(station.logoUrl))
                            ((RadioactiveActivity) RadioactivePrefs.activity).service.doDownloadAndStoreToCache(station.logoUrl, true);
                        // Keyed by id, so a later station with the same id replaces the earlier
                        // one while orderedStations keeps both, e.g. ids a, b, a give [a, b, a]
                        // but two map entries.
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
