/*
 * Keeps a static list of analytics delegates and fans each app, view, share, contact, playback,
 * stream and ad event out to every delegate in list order, logging all of them except app launch.
 * InitAndReportAppLaunch installs the delegates and records the app start time, so it must run
 * before other reports can reach anyone; until then the list is empty and reports only log.
 * Playback is the one stateful event: a start records the station and time, and the next start or
 * the app close ends it through ReportStationPlaybackStop, which turns elapsed time into whole
 * seconds. Every entry point is static synchronized on the class, so delegate callbacks run one at
 * a time while that lock is held.
 */
package sg.vallavio.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import sg.vallavio.app.common.RadioactiveApp;

public class Analytics {

  //============================================================================
  // Timestamps : App Starts, Last Phase Started
  //============================================================================

  private static long timestamp__AppStart = 0;
  /**
   * Wall-clock milliseconds at which the open playback started; 0 means no playback is open, and
   * ReportStationPlaybackStop uses that as its guard.
   */
  private static long timestamp__PlaybackStart = 0;
  /**
   * Station of the open playback, read by the stop and error reports and reset to null when a stop
   * is sent.
   */
  private static String lastStationId = null;
 
  
  //============================================================================
  // Delegates
  //============================================================================

  public interface Delegate {
    // App launch and total time spent on app
    public void Analytics__reportAppLaunch(Context context);
    /**
     * Whole seconds since InitAndReportAppLaunch, as computed by CloseAndReportTimeSpentOnApp.
     */
    public void Analytics__reportTimeSpentOnApp(long timeSpent);

    public void Analytics__reportAdDisplayed(String ad);

    public void Analytics__reportStationPlaybackStart(String stationId);
    public void Analytics__reportStationPlaybackError(String stationId);
    /**
     * The dispatcher only calls this with at least one second, because shorter playbacks are not
     * sent.
     */
    public void Analytics__reportStationPlaybackStop(String stationId, int playbackDurationSeconds);
    public void Analytics__reportStationAudioStreamStart(String stationId);
    /**
     * The dispatcher forwards only positive durations with a non-null station; the duration comes
     * from its caller, not from a stored timestamp.
     */
    public void Analytics__reportStationAudioStreamStop(String stationId, int streamDurationSeconds);
    public void Analytics__reportViewOpened(String viewName);
    public void Analytics__reportViewOpenedWithMeta(String viewName, String stationName, String artistName, String songTitle);
    public void Analytics__reportShareMeta(String method, String stationName, String artistName, String songTitle);
    public void Analytics__reportStationContact(String stationId, String method);
  }

  /**
   * Starts empty so reports made before InitAndReportAppLaunch loop over nothing.
   */
  private static List<Delegate> delegates = new ArrayList<Analytics.Delegate>();
  
  //============================================================================
  // APP START / END
  //============================================================================

  public static synchronized void InitAndReportAppLaunch(Context context, List<Delegate> _delegates) {
    // The caller's list is kept by reference, not copied, so later changes to it are seen here; a
    // null argument leaves an empty list.
    delegates = (_delegates == null) ? new ArrayList<Delegate>() : _delegates;
    
    // Start timestamp
    timestamp__AppStart = System.currentTimeMillis();
    // Report app launch to delegates
    for (Delegate delegate : delegates) {
      delegate.Analytics__reportAppLaunch(context);
    }
  }

  /**
   * Closes any open playback first, so its stop event reaches delegates before the session total.
   */
  public static synchronized void CloseAndReportTimeSpentOnApp() {
    // Report current playback if necessary
    ReportStationPlaybackStop();

    // Compute final time spent on app
    long timeSpent = (System.currentTimeMillis() - timestamp__AppStart) / 1000;
    Log.i(RadioactiveApp.LOG_TAG, "Time spent on App : " + timeSpent + "seconds");
    // Report time spent on app
    for (Delegate delegate : delegates) {
      delegate.Analytics__reportTimeSpentOnApp(timeSpent);
    }
  }

  //============================================================================
  // REPORT VIEW OPENED AN INSTANT EVENT (VIEW/ACTION)
  //============================================================================
  
  public static synchronized void ReportViewOpened(String viewName) {
    // A null view name is dropped before logging, so delegates never see it.
    if (viewName == null)
      return;
    Log.i(RadioactiveApp.LOG_TAG, "ViewOpened> " + viewName);
    for (Delegate delegate : delegates) {
      delegate.Analytics__reportViewOpened(viewName);
    }

  }

  public static synchronized void ReportViewOpenedWithMeta(String viewName, String stationName, String artistName, String songTitle) {
    // Only view and station are required; artist and title may be null and are passed on as they
    // are.
    if (viewName == null || stationName == null)
      return;
    Log.i(RadioactiveApp.LOG_TAG, "ViewOpened> " + viewName + " - station : " + stationName + " artist: " + artistName + " title:"
        + songTitle);
    for (Delegate delegate : delegates) {
      delegate.Analytics__reportViewOpenedWithMeta(viewName, stationName, artistName, songTitle);
    }
  }
    
  public static synchronized void ReportShareMeta(String method, String stationName, String artistName, String songTitle) {
    // Method and station are required; artist and title may be null here, and each delegate
    // decides whether to drop them.
    if (method == null || stationName == null)
      return;
    Log.i(RadioactiveApp.LOG_TAG, "ShareMetas> " + method + " - station : " + stationName + " artist: " + artistName + " title:" + songTitle);
    for (Delegate delegate : delegates) {
      delegate.Analytics__reportShareMeta(method, stationName, artistName, songTitle);
    }
  }
  
  /**
   * The station name is passed in the interface's stationId slot, followed by the method.
   */
  public static synchronized void ReportStationContact(String stationName, String method) {
    if (method == null || stationName == null)
      return;
    Log.i(RadioactiveApp.LOG_TAG, "StationContact> " + method + " - station : " + stationName);
    for (Delegate delegate : delegates) {
      delegate.Analytics__reportStationContact(stationName, method);
    }
  }
  
  //============================================================================
  // REPORT STATION PLAYBACK
  //============================================================================
  
  public static synchronized void ReportStationPlaybackStart(String stationId) {
    if (stationId == null)
      return;
    
    // Report if a track was playing previously
    ReportStationPlaybackStop();
    
    // Keep track
    Analytics.lastStationId = stationId;
    Analytics.timestamp__PlaybackStart = System.currentTimeMillis();

    Log.i(RadioactiveApp.LOG_TAG, "PlaybackStart> " + stationId);
    for (Delegate delegate : delegates) {
      delegate.Analytics__reportStationPlaybackStart(stationId);
    }
  }

  /**
   * Computes whole seconds since the recorded start, then clears the station and start time before
   * notifying, so a second call in a row sends nothing. Example: start at 10,000 ms and stop at
   * 13,700 ms give 3 seconds.
   */
  public static synchronized void ReportStationPlaybackStop() {
    if (Analytics.timestamp__PlaybackStart == 0)
      return;

    int stationDuration = (int)(System.currentTimeMillis() - Analytics.timestamp__PlaybackStart) / 1000;
    // Under one second nothing is sent and the state is left as it is, so the playback stays open
    // and a later stop measures from the same start.
    if (stationDuration <= 0)
      return;

    String stationName = Analytics.lastStationId;

    Analytics.timestamp__PlaybackStart = 0;
    Analytics.lastStationId = null;

    Log.i(RadioactiveApp.LOG_TAG, "PlaybackStop> " + stationName + " after " + stationDuration + " seconds");
    for (Delegate delegate : delegates) {
      delegate.Analytics__reportStationPlaybackStop(stationName, stationDuration);
    }
  }

  /**
   * Uses the station remembered by the last start; once a stop has cleared it, errors are dropped.
   * The playback is not closed here.
   */
  public static synchronized void ReportStationPlaybackError() {
    if (lastStationId == null)
      return;

    Log.i(RadioactiveApp.LOG_TAG, "PlaybackError> " + lastStationId);
    for (Delegate delegate : delegates) {
      delegate.Analytics__reportStationPlaybackError(lastStationId);
    }
  }

  //============================================================================
  // REPORT AUDIOSTREAM
  //============================================================================
  
  public static synchronized void ReportStationAudioStreamStart(String stationId) {
    if (stationId == null)
      return;

    Log.i(RadioactiveApp.LOG_TAG, "AudioStreamStart> " + stationId);
    for (Delegate delegate : delegates) {
      delegate.Analytics__reportStationAudioStreamStart(stationId);
    }
  }

  public static synchronized void ReportStationAudioStreamStop(String stationId, int streamDurationSeconds) {
    // Zero or negative durations and null stations are dropped before logging.
    if (streamDurationSeconds <= 0 || stationId == null)
      return;

    Log.i(RadioactiveApp.LOG_TAG, "AudioStreamStop> " + stationId + " after " + streamDurationSeconds + " seconds");
    for (Delegate delegate : delegates) {
      delegate.Analytics__reportStationAudioStreamStop(stationId, streamDurationSeconds);
    }
  }
  

//============================================================================
// REPORT AD
//============================================================================
  
  public static synchronized void ReportAdDisplayed(String adName) {
    // There is no null check: a null ad name is logged and forwarded as it is.
    Log.i(RadioactiveApp.LOG_TAG, "AdDisplayed> " + adName);
    for (Delegate delegate : delegates) {
      delegate.Analytics__reportAdDisplayed(adName);
    }
  }
  
  // Static class
  private Analytics() {
  }

}
