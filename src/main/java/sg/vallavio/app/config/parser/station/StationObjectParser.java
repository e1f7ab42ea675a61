/*
 * Parses a config holding one "station" object into a one-element list of its id. When the init
 * flag inherited from StationParser is set, it also starts a cached download of the station logo
 * and registers the station in the shared availableStations map.
 */
package sg.vallavio.app.config.parser.station;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import sg.vallavio.app.common.RadioactiveActivity;
import sg.vallavio.app.common.RadioactivePrefs;
import sg.vallavio.audio.MusicStation;
import sg.vallavio.utils.StringUtils;

public class StationObjectParser extends StationParser {

    public StationObjectParser(JSONObject _config) {
        super(_config);
    }

    public StationObjectParser(JSONObject _config, Object[] params) {
        super(_config, params);
    }

    @Override
    public Object parse(JSONObject _config, Object... params) {
        // Runs first so that a Boolean in params[0] updates bInitStations before the flag is read
        // below.
        super.parse(_config, params);
        List<String> orderedStations = new ArrayList<String>();

        try
        {
            JSONObject stationObject = _config.getJSONObject("station");

            MusicStation station = MusicStation.LoadFromJSON(stationObject);
            if (station != null) {
                orderedStations.add(station.id);
                if (bInitStations) {
                    if (!StringUtils.IsNullOrEmpty(station.logoUrl))
                        ((RadioactiveActivity) RadioactivePrefs.activity).service.doDownloadAndStoreToCache(station.logoUrl, true);
                    RadioactivePrefs.shared().availableStations.put(station.id, station);
                }
            }
        } catch (JSONException e) {
            // A missing "station" object is logged and yields an empty list.
            e.printStackTrace();
        }
        return orderedStations;
    }
}
