/*
 * Forwards the dispatcher's events to the Google Analytics tracker singleton as category, action,
 * label and value events. Launch stores the context and starts a tracker session with the key and
 * dispatch interval; the time-spent report sends the total as the event value and then stops the
 * session, so it must follow launch. Events with extra fields first set numbered custom variables
 * in slots 1 to 4, and the next event that uses a slot overwrites it. Durations and totals travel
 * in the integer value field.
 */
package sg.vallavio.analytics;

import android.content.Context;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class GoogleAnalytics implements Analytics.Delegate {

  //============================================================================
  // Configuration
  //============================================================================
  private final String kGoogleAnalyticsKey;
  
  /**
   * Passed to startNewSession as its dispatch interval.
   */
  private static final int kDispatchInterval = 10;
  
  
  //============================================================================
  // Context
  //============================================================================
  
  private Context context;
 
  //============================================================================
  // Constructor
  //============================================================================

  public GoogleAnalytics(String GoogleKey, boolean _bReportLocation) {
    kGoogleAnalyticsKey = GoogleKey;
    // The singleton is fetched here, before any session starts; every method in this class uses
    // this same tracker.
    tracker = GoogleAnalyticsTracker.getInstance();
  }

  //============================================================================
  // Analytics.Delegate
  //============================================================================

  @Override
  public void Analytics__reportAppLaunch(Context _context) {
    context = _context;
    
    tracker.startNewSession(kGoogleAnalyticsKey, kDispatchInterval, context);
    // The launch event has an empty action and label and a value of 0.
    tracker.trackEvent("AppLaunched", "", "", 0);
  }

  @Override
  public void Analytics__reportTimeSpentOnApp(long timeSpent) {
    // Cast to int for the value field, so 125 seconds goes out as value 125.
    tracker.trackEvent("AppTimeSpent", "", "time", (int) timeSpent);
    tracker.stopSession();
  }

  @Override
  public void Analytics__reportAdDisplayed(String adName) {
    tracker.trackEvent("Ad.Displayed", kParamAd, adName, 0);
  }

  @Override
  public void Analytics__reportShareMeta(String method, String stationName, String artistName, String songTitle) {
    if (artistName == null || songTitle == null) {
      return;
    }
    // Slots 1 to 4 hold method, station, artist and song for the event that follows, whose label
    // is the song title.
    tracker.setCustomVar(1, kParamMethod, method);
    tracker.setCustomVar(2, kParamStation, stationName);
    tracker.setCustomVar(3, kParamArtist, artistName);
    tracker.setCustomVar(4, kParamSong, songTitle);

    tracker.trackEvent("Metas.Share", "Share", songTitle, 0);
  }

  @Override
  public void Analytics__reportStationContact(String stationName, String method) {
    tracker.setCustomVar(1, kParamMethod, method);
    // Station sits in slot 2 here, but slot 1 in the playback and stream events.
    tracker.setCustomVar(2, kParamStation, stationName);
    tracker.trackEvent("Station.Contact", kParamStation, stationName, 0);
  }
  
  @Override
  public void Analytics__reportStationPlaybackError(String stationName) {
    // The station is sent twice: in custom slot 1 and as the event label.
    tracker.setCustomVar(1, kParamStation, stationName);
    tracker.trackEvent("Station.PlaybackError", kParamStation, stationName, 0);
  }
  
  @Override
  public void Analytics__reportStationPlaybackStart(String stationName) {
    tracker.setCustomVar(1, kParamStation, stationName);
    tracker.trackEvent("Station.PlaybackStart", kParamStation, stationName, 0);
  }

  @Override
  public void Analytics__reportStationPlaybackStop(String stationName, int stationDuration) {
    tracker.setCustomVar(1, kParamStation, stationName);
    // The playback duration in seconds becomes the event value.
    tracker.trackEvent("Station.PlaybackStop", kParamStation, stationName, stationDuration);
  }
  
  @Override
  public void Analytics__reportStationAudioStreamStart(String stationName) {
    tracker.setCustomVar(1, kParamStation, stationName);
    tracker.trackEvent("Station.AudioStreamStart", kParamStation, stationName, 0);
  }

  @Override
  public void Analytics__reportStationAudioStreamStop(String stationName, int stationDuration) {
    tracker.setCustomVar(1, kParamStation, stationName);
    tracker.trackEvent("Station.AudioStreamStop", kParamStation, stationName, stationDuration);
  }

  @Override
  public void Analytics__reportViewOpened(String viewName) {
    // A page view is recorded as well as an OpenView event with the name as its label.
    tracker.trackPageView(viewName);
    tracker.trackEvent("OpenView", kParamView, viewName, 0);
  }

  @Override
  public void Analytics__reportViewOpenedWithMeta(String viewName, String stationName, String artistName, String songTitle) {
    // Artist and title are set in slots 3 and 4 whether or not they are null.
    tracker.trackPageView(viewName);
    
    tracker.setCustomVar(1, kParamView, viewName);
    tracker.setCustomVar(2, kParamStation, stationName);
    tracker.setCustomVar(3, kParamArtist, artistName);
    tracker.setCustomVar(4, kParamSong, songTitle);
    
    tracker.trackEvent("View.OpenWithMeta", "OpenWithMeta", viewName, 0);
  }

  //============================================================================
  // GoogleAnalytics API
  //============================================================================
  GoogleAnalyticsTracker tracker;
  
  // Parameters
  private static final String kParamAd = "ad";
  private static final String kParamArtist = "artist";
  private static final String kParamMethod = "method";
  private static final String kParamSong = "song";
  private static final String kParamStation = "station";
  private static final String kParamTime = "time";
  private static final String kParamView = "view";
}
