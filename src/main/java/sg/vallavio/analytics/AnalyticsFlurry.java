/*
 * Forwards the dispatcher's events to the Flurry agent, turning each into a named event with a map
 * of string parameters. App launch stores the context and opens the Flurry session, and the
 * time-spent report logs the total and ends the session with that stored context, so launch must
 * come first. Events with several fields build their map with MakeMap and then add entries; events
 * with one field go through the three-argument LogEvent overload. Numbers are sent as decimal
 * strings.
 */
package sg.vallavio.analytics;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsFlurry implements Analytics.Delegate {

  //============================================================================
  // Configuration
  //============================================================================
  private final String kFlurryApiKey;

  //============================================================================
  // Context
  //============================================================================

  private Context context;

  //============================================================================
  // Constructor
  //============================================================================

  public AnalyticsFlurry(String FlurryKey, boolean _bReportLocation) {
    // Only the key is stored; it is used when the session starts at app launch.
    kFlurryApiKey = FlurryKey;
  }

  //============================================================================
  // Analytics.Delegate
  //============================================================================
  @Override
  public void Analytics__reportAppLaunch(Context _context) {
    // Kept so the session can be ended with the same context in the time-spent report.
    context = _context;
    // Start Flurry
    FlurryAgent.onStartSession(context, kFlurryApiKey);
    // Launch counts as a page view; no launch event is logged.
    LogPageView("app");
  }

  @Override
  public void Analytics__reportTimeSpentOnApp(long timeSpent) {
    // The total is logged before the session ends; for example, 125 seconds becomes the parameter
    // value "125".
    LogEvent("AppTimeSpent", kParamTime, "" + timeSpent);
    FlurryAgent.onEndSession(context);
  }

  @Override
  public void Analytics__reportAdDisplayed(String adName) {
    LogEvent("Ad.Displayed", kParamAd, adName);
  }

  @Override
  public void Analytics__reportShareMeta(String method, String stationName, String artistName, String songTitle) {
    // Beyond the dispatcher's own checks on method and station, this delegate also drops shares
    // that lack an artist or a title.
    if (artistName == null || songTitle == null) {
      return;
    }
    Map<String, String> params = MakeMap(kParamMethod, method);
    params.put(kParamStation, stationName);
    params.put(kParamArtist, artistName);
    params.put(kParamSong, songTitle);

    LogEvent("Metas.Share", params);
  }
  
  @Override
  public void Analytics__reportStationContact(String stationName, String method) {
    // The map holds two entries, method and station.
    Map<String, String> params = MakeMap(kParamMethod, method);
    params.put(kParamStation, stationName);
    LogEvent("Station.Contact", params);
  }
  
  @Override
  public void Analytics__reportStationPlaybackError(String stationName) {
    LogEvent("Station.PlaybackError", kParamStation, stationName);
  }
  
  @Override
  public void Analytics__reportStationPlaybackStart(String stationName) {
    LogEvent("Station.PlaybackStart", kParamStation, stationName);
  }

  @Override
  public void Analytics__reportStationPlaybackStop(String stationName, int stationDuration) {
    // The duration goes in as a decimal string, so 42 seconds becomes time = "42".
    Map<String, String> params = MakeMap(kParamStation, stationName);
    params.put(kParamTime, "" + stationDuration);
    LogEvent("Station.PlaybackStop", params);
  }
  
  @Override
  public void Analytics__reportStationAudioStreamStart(String stationName) {
    LogEvent("StationAudioStreamStart", kParamStation, stationName);
  }

  @Override
  public void Analytics__reportStationAudioStreamStop(String stationName, int stationDuration) {
    Map<String, String> params = MakeMap(kParamStation, stationName);
    params.put(kParamTime, "" + stationDuration);
    LogEvent("Station.AudioStreamStop", params);
  }

  @Override
  public void Analytics__reportViewOpened(String viewName) {
    // Each opened view counts as a page view and also as an OpenView event carrying the name.
    LogPageView(viewName);
    LogEvent("OpenView", kParamView, viewName);
  }

  @Override
  public void Analytics__reportViewOpenedWithMeta(String viewName, String stationName, String artistName, String songTitle) {
    Map<String, String> params = MakeMap(kParamView, viewName);
    params.put(kParamStation, stationName);
    // The song is added only when the artist is present, so a title without an artist is left out.
    if (artistName != null) {
      params.put(kParamArtist, artistName);
      if (songTitle != null) {
        params.put(kParamSong, songTitle);
      }
    }
    
    LogPageView(viewName);
    LogEvent("View.OpenWithMeta", params);
  }

  //============================================================================
  // Flurry API
  //============================================================================
  // Parameters
  private static final String kParamAd = "ad";
  private static final String kParamArtist = "artist";
  private static final String kParamMethod = "method";
  private static final String kParamSong = "song";
  private static final String kParamStation = "station";
  private static final String kParamTime = "time";
  private static final String kParamView = "view";

  /**
   * Returns a new mutable HashMap, so callers can add more parameters after the first.
   */
  protected static Map<String, String> MakeMap(String k1, String v1) {
    Map<String, String> m = new HashMap<String, String>();
    m.put(k1, v1);
    return m;
  }

  protected static void LogEvent(String eventName) {
    FlurryAgent.onEvent(eventName);
  }

  /**
   * Wraps the single name/value pair in a one-entry map.
   */
  protected static void LogEvent(String eventName, String paramName, String paramValue) {
    LogEvent(eventName, MakeMap(paramName, paramValue));
  }

  protected static void LogEvent(String eventName, Map<String, String> params) {
    FlurryAgent.onEvent(eventName, params);
  }
  
  /**
   * Calls onPageView with no arguments, so each call counts one page view whatever name is passed.
   */
  protected static void LogPageView(String viewName) {
    FlurryAgent.onPageView();
  }
}
