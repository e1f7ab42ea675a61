/*
 * Sends each dispatcher event as a ping to a fixed measurement URL, built once in the constructor
 * from the URL-encoded ci and cg values and ending in an open si parameter. trackEvent packs
 * category, action, label and value into one pipe-separated string, URL-encodes it onto that base
 * and pings it on a new thread, so calls return at once and pings may finish in any order. Events
 * with several fields first flatten them into a comma-separated key:value label. No state is kept
 * between calls.
 */
package sg.vallavio.analytics;

import android.content.Context;

import sg.vallavio.utils.HttpUtils;
import sg.vallavio.utils.StringUtils;

public class NetRatings implements Analytics.Delegate {
	
  //============================================================================
  // API
  //============================================================================
  public final String CI_VALUE;
  public final String CG_VALUE;
  public final String API_ENDPOINT;
 
  public NetRatings(String CI_VALUE, String CG_VALUE) {
	  this.CI_VALUE = CI_VALUE;
	  this.CG_VALUE = CG_VALUE;
	  // Built once from the encoded ci and cg values and ending in an empty si parameter, to which
	  // trackEvent appends each encoded event.
	  this.API_ENDPOINT = "http://secure-sg.imrworldwide.com/priv-bin/m?id=DEVICEID&ci=" + StringUtils.URLEncode(CI_VALUE) + "&cg=" + StringUtils.URLEncode(CG_VALUE) + "&si=";
  }
  
  //============================================================================
  // Analytics.Delegate
  //============================================================================

  @Override
  public void Analytics__reportAppLaunch(Context context) {
    // The context is not used; launch is an event with an empty action and label.
    trackEvent("AppLaunched", "", "", 0);
  }

  @Override
  public void Analytics__reportTimeSpentOnApp(long timeSpent) {
	// The label holds the bare text "time" and the seconds go in the value; for example, 125 gives
	// value:125.
	trackEvent("AppTimeSpent", "", kParamTime, (int) timeSpent);
  }

  @Override
  public void Analytics__reportAdDisplayed(String ad) {
    trackEvent("Ad.Displayed", kParamAd, ad, 0);
  }

  @Override
  public void Analytics__reportShareMeta(String method, String stationName, String artistName, String songTitle) {
    if (artistName == null || songTitle == null) {
      return;
    }
    
    // Builds a label such as method:mail,station:X,artist:Y,song:Z; a null station gives an empty
    // text after its key.
    String label = "";
    label += kParamMethod + ":" + method + ",";
    label += kParamStation + ":" + StringUtils.EmptyIfNull(stationName);
    label += "," + kParamArtist + ":" + StringUtils.EmptyIfNull(artistName);
    label += "," + kParamSong + ":" + StringUtils.EmptyIfNull(songTitle);

    trackEvent("Metas.Share", "Share", label, 0);
  }

  @Override
  public void Analytics__reportStationContact(String stationName, String method) {
    // Builds method:...,station:... and sends it as the label, with the literal key "station" as
    // the action.
    String label = "";
    label += kParamMethod + ":" + method + ",";
    label += kParamStation + ":" + StringUtils.EmptyIfNull(stationName);
    trackEvent("Station.Contact", kParamStation, label, 0);
  }
  
  @Override
  public void Analytics__reportStationPlaybackStart(String stationName) {
	trackEvent("Station.PlaybackStart", kParamStation, stationName, 0);
  }
  
  @Override
  public void Analytics__reportStationPlaybackError(String stationName) {
    trackEvent("Station.PlaybackError", kParamStation, stationName, 0);
  }

  @Override
  public void Analytics__reportStationPlaybackStop(String stationName, int stationDuration) {
	trackEvent("Station.PlaybackStop", kParamStation, stationName, stationDuration);
  }
  
  @Override
  public void Analytics__reportStationAudioStreamStart(String stationName) {
    // Stream events are sent under BackgroundPlayback names, not AudioStream ones.
    trackEvent("Station.BackgroundPlaybackStart", kParamStation, stationName, 0);
  }

  @Override
  public void Analytics__reportStationAudioStreamStop(String stationName, int stationDuration) {
	trackEvent("Station.BackgroundPlaybackStop", kParamStation, stationName, stationDuration);
  }
  
  @Override
  public void Analytics__reportViewOpened(String viewName) {
    trackEvent("OpenView", kParamView, viewName, 0);
  }

  
  @Override
  public void Analytics__reportViewOpenedWithMeta(String viewName, String stationName, String artistName, String songTitle) {
	  // Unlike the share label, a null artist or title is left out entirely, with no key; a null
	  // view or station is written as the text "null" by string concatenation.
	  String label = "";
	  label += kParamView + ":" + viewName + ",";
	  label += kParamStation + ":" + stationName;
	  if (artistName != null) {
		  label += "," + kParamArtist + ":" + artistName;
	  }
	  if (songTitle != null) {
		  label += "," + kParamSong + ":" + songTitle;
	  }
	  
	  trackEvent("View.OpenWithMeta", "OpenWithMeta", label, 0);
	}

  /**
   * Example: category Station.PlaybackStop, action station, label X and value 42 give
   * category:Station.PlaybackStop|action:station|X|value:42 before encoding. The label carries no
   * key prefix, unlike the other three parts.
   */
  protected void trackEvent(String category, String action, String label, int value) {
	  String apiURL = API_ENDPOINT;
	  String siValue = "";
	  
	  siValue += "category:" + StringUtils.EmptyIfNull(category) + "|";
	  siValue += "action:" + StringUtils.EmptyIfNull(action) + "|";
	  siValue += StringUtils.EmptyIfNull(label) + "|";
	  siValue += "value:" + value;
	 
	  // Only the si part is encoded here; ci and cg were already encoded in the constructor.
	  apiURL += StringUtils.URLEncode(siValue);
	  
	  final String url = apiURL;
	  
	  // Async Ping URL
	  new Thread(new Runnable() {
		  @Override
		  public void run() {
			  // Each event starts its own thread, and nothing waits for it, so the synchronized
			  // dispatcher is not held during the network call.
			  HttpUtils.PINGUrl(url);
		  }
	  }).start();
  }

  //============================================================================
  // Parameters
  //============================================================================
  public static final String kParamAd = "ad";
  public static final String kParamArtist = "artist";
  public static final String kParamMethod = "method";
  public static final String kParamSong = "song";
  public static final String kParamStation = "station";
  public static final String kParamTime = "time";
  public static final String kParamView = "view";
  public static final String kParamTitle = "title";

}
