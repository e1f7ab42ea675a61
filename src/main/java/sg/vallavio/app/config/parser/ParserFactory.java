/*
 * Maps a ParserType to a new IConfigParser built over the given JSON object; callers then call
 * parse() on the result to get the parsed value, whose type depends on the parser chosen. Only the
 * three station layouts receive params, and types without a case of their own fall back to a
 * pass-through DummyParser.
 */
package sg.vallavio.app.config.parser;

import org.json.JSONObject;

import sg.vallavio.app.config.parser.admanager.AdManagerDefaultParser;
import sg.vallavio.app.config.parser.admanager.AdManagerGlobalParser;
import sg.vallavio.app.config.parser.admanager.AdManagerStationParser;
import sg.vallavio.app.config.parser.event.EventParser;
import sg.vallavio.app.config.parser.program.ProgramGlobalParser;
import sg.vallavio.app.config.parser.program.ProgramStationCurrentParser;
import sg.vallavio.app.config.parser.station.StationObjectParser;
import sg.vallavio.app.config.parser.station.StationsArrayParser;
import sg.vallavio.app.config.parser.station.StationsObjectParser;

public abstract class ParserFactory {

    /**
     * Names the config sections and station layouts a parser can be requested for; several values,
     * such as NONE and EVENTS_GLOBAL, have no case of their own in getParser.
     */
    public enum ParserType {
        NONE,

        ADSMANAGER_GLOBAL,
        ADSMANAGER_STATION,
        ADSMANAGER_STATIONS_DEFAULT,
        ADSMANAGER_STATIONS_CURRENT,

        EVENTS_GLOBAL,
        EVENTS_STATIONS_DEFAULT,
        EVENTS_STATIONS_CURRENT,

        PROGRAMS_GLOBAL,
        PROGRAMS_STATIONS_DEFAULT,
        PROGRAMS_STATIONS_CURRENT,
        PROGRAMS_DISPLAY_CURRENT,

        USES_STATION_OBJECT,
        USES_STATIONS_OBJECT,
        USES_STATIONS_ARRAY
    };

    /**
     * Returns null for PROGRAMS_STATIONS_DEFAULT, so callers must check the result before calling
     * parse; a null type throws NullPointerException at the switch. For example,
     * USES_STATIONS_ARRAY with params {true} yields a StationsArrayParser that registers stations
     * when parsed.
     */
    public static IConfigParser getParser(ParserType type, JSONObject _config, Object[] params) {
        IConfigParser parser = null;
        switch (type) {
            case ADSMANAGER_STATIONS_DEFAULT:
                parser = new AdManagerDefaultParser(_config); break;

            case ADSMANAGER_GLOBAL:
                parser = new AdManagerGlobalParser(_config); break;

            case ADSMANAGER_STATION:
                parser = new AdManagerStationParser(_config); break;

            case EVENTS_STATIONS_DEFAULT:
                parser = new EventParser(_config); break;

            case PROGRAMS_STATIONS_DEFAULT:
                parser = null; break;

            case PROGRAMS_STATIONS_CURRENT:
                parser = new ProgramStationCurrentParser(_config); break;

            case PROGRAMS_GLOBAL:
                parser = new ProgramGlobalParser(_config); break;

            case USES_STATION_OBJECT:
                parser = new StationObjectParser(_config, params); break;

            case USES_STATIONS_OBJECT:
                parser = new StationsObjectParser(_config, params); break;

            case USES_STATIONS_ARRAY:
                parser = new StationsArrayParser(_config, params); break;

            default:
                parser = new DummyParser(_config);
        }
        return parser;
    }
}
