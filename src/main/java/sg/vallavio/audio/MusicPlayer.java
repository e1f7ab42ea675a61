/*
 * Static controller for radio playback. It keeps the current station, one stream player and one
 * now-playing fetcher as shared class state. Every public method except getAdditionalAdswizzParams
 * is synchronized on the class, so these three are swapped together. InitAudio must run first,
 * because getSharedPreference reads the stored context and Play and Stop use the stored handler.
 * Play stops whatever is running, builds the stream URL from preference-backed targeting, language
 * and listener parameters, picks a player by stream format and posts a metadata fetcher to the
 * handler; Stop tears both down and ends event reporting.
 */
package sg.vallavio.audio;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.facebook.android.FacebookUser;

import org.joda.time.LocalDate;
import org.joda.time.Years;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sg.vallavio.api.StationLanguage;
import sg.vallavio.app.common.RadioactiveApp;
import sg.vallavio.audio.aac.bass.StreamPlayerWithBASSTesting;
import sg.vallavio.audio.mms.MMSStreamPlayer;
import sg.vallavio.audio.nativeplayers.NativeHTTPStreamPlayer;
import sg.vallavio.service.RadioactiveService;
import sg.vallavio.utils.StringUtils;

public class MusicPlayer {
	/**
	 * Play posts the metadata fetcher to this handler and Stop removes it from it; it is null
	 * until InitAudio sets it.
	 */
	public static Handler serviceHandler = null;

	private static MusicStation sharedStation =  null;
	private static AbstractMusicPlayer sharedPlayer = null;
	private static MetaFetcher sharedMetaFetcher = null;

	public static int PCM_PLAYER_TYPE_USED = 1;		// 1: BASS Wrapper

	/**
	 * InitAudio sets this, and getSharedPreference dereferences it, so building a stream URL
	 * before InitAudio fails with a NullPointerException.
	 */
	private static Context serviceContext = null;

	public static synchronized boolean InitAudio(Context context, Handler _serviceHandler) {
		serviceContext = context;
		serviceHandler = _serviceHandler;

		return true;
	}

	public static synchronized void FreeAudioResources() {
		// Resources are freed only when the type is 1; with any other value this method does
		// nothing.
		if(PCM_PLAYER_TYPE_USED == 1) {
			StreamPlayerWithBASSTesting.FreeResources();
		}
	}

	public static synchronized void ChangeStation(MusicStation musicStation, boolean bUserAction) {
		// Stopping first keeps the old player and fetcher from running on after the switch; the
		// new station is only recorded, not played.
		Stop(0, bUserAction);
		sharedStation = musicStation;
	}

	/**
	 * Appends Adswizz Params at the End of the URL.
	 */
	private static String prepareStreamUrl(MusicStation station, String _streamUrl) {
		String streamUrl = _streamUrl;
		int pos = streamUrl.indexOf("?");
		if(pos <= 0){
			streamUrl += "?";
		}else{
			streamUrl += "&";
		}
		// A null station gives target params without the stationid entry; the whole semicolon list
		// is URL-encoded as a single value.
		String awParams = prepareAdswizzTargetParams(station != null ? StringUtils.EmptyIfNull(station.id) : null);
		streamUrl += "awparams=" + StringUtils.URLEncode(awParams);
		//Adding Language Parameter
		if(station!=null){
			StationLanguage stationLanguage = new StationLanguage();
			// When no language list is found for the station, no language parameters are added.
			JSONArray jAry=stationLanguage.getStationLanguage(station.id);
			if(jAry!=null){
				// setLanguage and lan are parameters of their own; only the language list is encoded.
				streamUrl=streamUrl + "&setLanguage=true&lan="+StringUtils.URLEncode(jAry.toString());
			}
		}
		
		// The listener id comes from the service preferences and is added only when a non-empty
		// value is stored.
		String advertiserId = getSharedPreference().getString(RadioactiveService.PREFS_KEY_AD_ID, null);
		if(!StringUtils.IsNullOrEmpty(advertiserId)){
			streamUrl += "&listenerid=" + StringUtils.URLEncode(advertiserId);
		}
		
		if(station!=null) {
			// Each piece returned starts with "&", so it can follow the parameters above directly.
			streamUrl += getAdditionalAdswizzParams(station.id);
		}
		return streamUrl;
	}
	
	/**
	 * Builds more query parameters, each prefixed with "&": station id, a player id made from the
	 * app name, the system HTTP user agent and a timestamp, then optional location and profile
	 * values from preferences.
	 */
	public static String getAdditionalAdswizzParams(String stationId){
		StringBuilder awParams = new StringBuilder();
		awParams.append("&aw_0_1st.stationid=")
		.append(StringUtils.URLEncode(stationId));
		awParams.append("&playerid=").
		append(StringUtils.URLEncode(RadioactiveApp.shared.getAppName() + "_android"));
		awParams.append("&useragent=").
		append(StringUtils.URLEncode(System.getProperty("http.agent")));
		// Milliseconds divided by 1000, so the timestamp is in whole seconds with the remainder
		// dropped.
		awParams.append("&aw_0_1st.ts=").append(System.currentTimeMillis()/1000);
		
		// Latitude and longitude are appended as stored, without URL encoding, and each is skipped
		// when missing or empty.
		String latitude= getSharedPreference().getString("device.lat", "");
		if(!StringUtils.IsNullOrEmpty(latitude)){
			awParams.append("&lat=")
			.append(latitude);
		}
		String longitude= getSharedPreference().getString("device.lon", "");
		if(!StringUtils.IsNullOrEmpty(longitude)){
			awParams.append("&lon=")
			.append(longitude);
		}
		// The stored user JSON is optional; if it is malformed, the exception is printed and
		// neither gender nor age is sent.
		String userJSON = getSharedPreference().getString("facebook.user", "");
		if(!StringUtils.IsNullOrEmpty(userJSON)) {
			try {
				JSONObject fbuser = new JSONObject(userJSON);
				FacebookUser user = new FacebookUser(fbuser);
				//Sending gender
				if(user.gender.intValue() == 1) {
					awParams.append("&aw_0_1st.gender=").append("male");
				}else if(user.gender.intValue() == 2) {
					awParams.append("&aw_0_1st.gender=").append("female");
				}else {
					awParams.append("&aw_0_1st.gender=").append("other");
				}
				//Sending Age
				try {
					//Facebook Birth dates are of the format MM/DD/YYYY
					if(!StringUtils.IsNullOrEmpty(user.birthdate)) {
						LocalDate birthdate = LocalDate.parse(user.birthdate, DateTimeFormat.forPattern("MM/dd/yyyy") );
						LocalDate today = new LocalDate();
						// Counts completed years only, so a birthday not yet reached this year
						// gives one less; a date that fails the MM/dd/yyyy pattern is caught
						// below, and only the age is dropped.
						Years age = Years.yearsBetween(birthdate, today);
						awParams.append("&aw_0_1st.age=").append(age.getYears());
					}
				}catch(Exception e) {
					e.printStackTrace();
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return awParams.toString();
	}

	/**
	 * Builds a semicolon-separated key:value list; for example, station "42" with no stored url
	 * params or tags gives "stationid:42;tags:radioactive;companionads:true".
	 */
	private static String prepareAdswizzTargetParams(String stationId) {
		StringBuilder awParams = new StringBuilder();

		String awStationId = null;
		String awTagId = null;
		String awUrlParams = null;
		String awSeparator = ";";

		if(!StringUtils.IsNullOrEmpty(stationId)) {
			awStationId = stationId;
			awParams.append("stationid:").append(awStationId).append(awSeparator);
		}

		SharedPreferences prefs = getSharedPreference();

		if(prefs != null) {
			// Url params and tags are appended with no separator between them, so stored url
			// params must end with ";" to stay apart from the tags entry.
			awUrlParams = prefs.getString("adswizz.urlparams", null);
			if(!StringUtils.IsNullOrEmpty(awUrlParams)) {
				awParams.append(awUrlParams);
			}
			awTagId = prefs.getString("stats.tags", null);
			if(!StringUtils.IsNullOrEmpty(awTagId)) {
				awParams.append(awTagId);
			}else {
				awParams.append("tags:radioactive");
			}
			awParams.append(";companionads:true");
		}
		
		return awParams.toString();

	}

	/**
	 * Opens "<app name>_servicePrefs"; on API 11 and later, MODE_MULTI_PROCESS makes the
	 * preferences re-read values written by another process.
	 */
	private static SharedPreferences getSharedPreference() {
		final String servicePrefsName = RadioactiveApp.shared.getAppName() + "_servicePrefs";
		final SharedPreferences prefs;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			prefs = serviceContext.getSharedPreferences(servicePrefsName, Context.MODE_MULTI_PROCESS | Context.MODE_PRIVATE);
		} else {
			prefs = serviceContext.getSharedPreferences(servicePrefsName, Context.MODE_PRIVATE);
		}
		return prefs;
	}

	public static synchronized void Play(MusicStation musicStation, boolean bUserAction) throws MusicPlayerException {
		Stop(0, bUserAction);
		// The code is read after Stop and passed to the status update, the player and the fetcher,
		// so all their events carry the same code.
		final long listenerInstanceCode = AudioCoreEventsManager.getCurrentReportingCode();

		// The station is recorded before validation, so a null station or stream still replaces
		// the current station even though an exception follows.
		sharedStation = musicStation;
		final MusicStream stream = (musicStation != null) ? musicStation.getStream() : null;

		if(musicStation != null && stream != null) {
			final String streamUrl = prepareStreamUrl(musicStation, stream.url);
			AudioCoreEventsManager.updateAppStatus(listenerInstanceCode, RadioactiveApp.StringRes.Audio__CheckingStream);

			// Only the AAC/OPUS player has openStreamUrlThread called here; the MMS and native
			// players are only constructed.
			switch(stream.format) {
			case AAC:
			case OPUS:
				final StreamPlayerWithBASSTesting player = new StreamPlayerWithBASSTesting(serviceContext, musicStation, streamUrl, listenerInstanceCode, bUserAction);
				player.openStreamUrlThread();
				sharedPlayer = player;
				break;

			case MMS:
			case MMSH:
				sharedPlayer = new MMSStreamPlayer(musicStation, streamUrl, listenerInstanceCode, bUserAction);
				break;

			case NATIVE_HTTP:
				sharedPlayer = new NativeHTTPStreamPlayer(musicStation, streamUrl, listenerInstanceCode, bUserAction);
				break;

			// An unrecognised format throws with no player set, but the station stays recorded.
			default:
				Log.e(RadioactiveApp.LOG_TAG, "Stream Format not recognized : " + streamUrl);
				throw new MusicPlayerException(RadioactiveApp.StringRes.Audio__errDecoding);
			}

			// Now-playing comes from the station's meta url, polled until Stop ends the fetcher.
			sharedMetaFetcher = new MetaFetcher(serviceHandler, musicStation.metaUrl, listenerInstanceCode, bUserAction);
			serviceHandler.post(sharedMetaFetcher);
		}else {
			Log.e(RadioactiveApp.LOG_TAG, "Stream connect Error - invalid stream");
			throw new MusicPlayerException(RadioactiveApp.StringRes.Audio__errInvalidStreamUrl);
		}
	}

	public static synchronized MusicStation GetCurrentStation() {
		return sharedStation;
	}

	public static synchronized void Stop(int errorMessageId, boolean bUserAction) {
		Log.i(RadioactiveApp.LOG_TAG, "MusicPlayer stopping...");
		// Play and ChangeStation pass 0; the id is forwarded to event reporting unchanged.
		AudioCoreEventsManager.stopEventsReporting(errorMessageId);

		if(sharedPlayer != null) {
			sharedPlayer.die(bUserAction);
			sharedPlayer = null;
		}

		if(sharedMetaFetcher != null) {
			sharedMetaFetcher.die(bUserAction);
			// removeCallbacks drops any still-queued posts of the fetcher from the handler before
			// the reference is cleared.
			serviceHandler.removeCallbacks(sharedMetaFetcher);
			sharedMetaFetcher = null;
		}

		Log.i(RadioactiveApp.LOG_TAG, "MusicPlayer stopping...DONE");
	}

	public static synchronized boolean IsPlaying() {
		// Returns true only when a player exists, has not been shut down and reports ready.
		return (sharedPlayer == null || !sharedPlayer.isNotShutdown() || !sharedPlayer.isReady()) ? false : true;
	}

}
