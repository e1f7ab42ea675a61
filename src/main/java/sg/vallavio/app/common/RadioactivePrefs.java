/*
 * Holds app-wide state for a radio player: cached preferences, a separate service preferences
 * file, favorite songs, station lookup and a progress dialog with a timeout. Reads go through an
 * in-memory map seeded from the default preferences in the constructor. Writes update that map at
 * once and then persist it, either with Editor.apply found by reflection or with commit on a new
 * thread. Favorites are serialized whole into one Base64 preference. The static activity and the
 * handler given to the constructor back every dialog, toast and service-prefs lookup, so
 * construction must come first; the instance is published via shared() only at its end.
 */
package sg.vallavio.app.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.facebook.android.FacebookUser;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import sg.vallavio.ads.Ad;
import sg.vallavio.audio.MusicMeta;
import sg.vallavio.audio.MusicStation;
import sg.vallavio.utils.Base64Coder;
import sg.vallavio.utils.DataUtils;
import sg.vallavio.utils.HttpResponse;
import sg.vallavio.utils.HttpUtils;
import sg.vallavio.utils.MiscUtils;
import sg.vallavio.utils.StringUtils;
import sg.vallavio.views.controllers.program.ProgramItem;

public abstract class RadioactivePrefs {
	public final static String SERVICE_PREFS_NAME = "_servicePrefs";
	
	/**
	 * Static and overwritten by each constructor call, so all instances share the activity of the
	 * last one built.
	 */
	public static Activity activity = null;

	public boolean bIsMediaPlaying = false;
	public boolean bFirstStart = false;

	public Ad currentAdPlaying = null;
	
	/**
	 * Assigned as the constructor's last step, so shared() returns null until construction
	 * completes, including during the constructor's own calls.
	 */
	protected static RadioactivePrefs sharedInstance = null;
	
	public JSONObject config = null;
	public boolean bFirstConfigDownload = true;
	public boolean bHasValidConfig = false;

	public FacebookUser facebookUser = null;

	public String twitterUID = null;
	
	public final HashMap<String, String> properties = new HashMap<String, String>();

	/**
	 * keys for preferences
	 */
	public static final String kPrefs_AppMessageId = "app.message.id";
	public static final String kPrefsFavorites = "songs.favorites";
	public static final String kPrefsFacebook__user = "facebook.user";
	public static final String kPrefsFacebook__userProfileSent = "facebook.profile-sent";
	public static final String kPrefsTwitter__UID = "twitter.uid";
	public static final String kPrefsStatsTags__Tags = "stats.tags";
	public static final String kPrefsLastPlayedStation = "player.station";
	public static final String kPrefsDeviceLat = "device.lat";
	public static final String kPrefsDeviceLon = "device.lon";
	public static final String kPrefs_Ads = "ads";
	public static final String kPrefsAdsWizz__UrlParams = "adswizz.urlparams";
	
	/*
	 * tags
	 */
	protected String adswizzUrlParams = null;
	private char tagsSperator = ',';
	/**
	 * Starts with the seed "tags:radioactive"; setPlayerTags appends each new tag after a separator.
	 */
	protected StringBuilder statsTags = new StringBuilder().append("tags:radioactive");
	
 	/**
 	 * Toast text shown by the timeout task when it closes a dialog that is still open; null or
 	 * empty shows nothing.
 	 */
 	protected static String msgQuitIfTooLong = null;
	
	/*
	 * keys for actions
	 */
	public static final int kMaxDLDuration = 10 * 1000;

	/**
	 * tags
	 */
	public void setAdswizzUrlParams(String urlParams) {
		// An empty string is held as null, but only non-empty values are persisted, so clearing
		// leaves the earlier service-prefs value in place.
		this.adswizzUrlParams = StringUtils.NullIfEmpty(urlParams);
		if (!StringUtils.IsNullOrEmpty(urlParams))
			storeToServicePrefs(kPrefsAdsWizz__UrlParams, StringUtils.EmptyIfNull(urlParams));
	}
	
	public String getAdswizzUrlParams() {
		return adswizzUrlParams;
	}
	

	
	/**
	 * set player tags
	 * @param tag
	 */
	public void setPlayerTags(String... tag) {
		if(tag!=null && tag.length>0) {
			for(int i=0;i<tag.length;i++) {
				// This is a substring test on the whole string, so a tag already contained in it
				// is skipped. For example "radio" is found inside the seed "tags:radioactive" and
				// is not appended.
				if(!statsTags.toString().contains(tag[i])) {
					// Each tag follows a separator, in this call or a later one. Example: seed plus
					// ("a","b") gives "tags:radioactive,tags:a,tags:b".
					statsTags.append(tagsSperator).append("tags:"+StringUtils.URLEncode(tag[i]));
				}
			}
			// Written to the service preferences on every non-empty call, even when no new tag was
			// appended, so the other process reads the full string.
			storeToServicePrefs(kPrefsStatsTags__Tags, statsTags.toString());
		}
	}
	
	public String getPlayerTags() {
		return statsTags.toString();
	}
	
	/**
	 * service -- separate preferences file for the android service
	 */
	
	public void storeToServicePrefs(String key, String value) {
		if(!StringUtils.IsNullOrEmpty(key) || !StringUtils.IsNullOrEmpty(value)) {
			SharedPreferences preferences = getServicePrefs();
			SharedPreferences.Editor prefsEditor = preferences.edit();
			prefsEditor.putString(key, value);
			// commit writes synchronously and returns false on failure; a failure is only logged.
			boolean is_commited = prefsEditor.commit();
			
			if (!is_commited)
				Log.e(RadioactiveApp.LOG_TAG, "Unable to Store " + key + " to Service Prefs");
		}
	}
	
	public SharedPreferences getServicePrefs() {
		// The file name is the app name followed by SERVICE_PREFS_NAME, giving one file per app.
		String servicePrefsName = RadioactiveApp.shared.getAppName() + SERVICE_PREFS_NAME;
		
		SharedPreferences preferences;
		// From Honeycomb on, MODE_MULTI_PROCESS lets another process see values written here;
		// earlier versions open the file with MODE_PRIVATE. Needs activity to be set.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			preferences = activity.getSharedPreferences(servicePrefsName, Context.MODE_MULTI_PROCESS);
		else
			preferences = activity.getSharedPreferences(servicePrefsName, Context.MODE_PRIVATE);
		
		return preferences;
	}
	
	/**
	 * generic preferences
	 */
	
	private final Map<String, Object> prefs_cachedData = Collections.synchronizedMap(new HashMap<String, Object>());
	/**
	 * A field initializer, so it runs before the constructor body, which copies all of its entries
	 * into prefs_cachedData.
	 */
	private final SharedPreferences prefs_savedData = PreferenceManager.getDefaultSharedPreferences(RadioactiveApp.shared);
	/**
	 * Serializes the editor work in the commit runnable, which may run on several background
	 * threads at once.
	 */
	private final Boolean prefs_accessLock = new Boolean(true);

	public synchronized void registerChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
		prefs_savedData.registerOnSharedPreferenceChangeListener(listener);
	}
	
	public synchronized void unregisterChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
		prefs_savedData.unregisterOnSharedPreferenceChangeListener(listener);
	}
	
	/**
	 * Null when Editor has no apply method; then _writeToPrefs commits on a new thread instead.
	 */
	private final Method prefs__applyMethod;
	
	/**
	 * The cache is changed synchronously before anything is persisted, so a read right after a
	 * write sees the new value even while the disk write is still pending.
	 */
	private void _writeToPrefs(final Map<String, Object> toAdd, final List<String> toRemove) {
		if (toAdd == null && toRemove == null)
			return;
		
		if (toRemove != null) {
			for (String key : toRemove) {
				prefs_cachedData.remove(key);
			}
		}
		
		if (toAdd != null) {
			prefs_cachedData.putAll(toAdd);
		}
		
		Runnable commit = new Runnable() {
			@Override
			public void run() {
				synchronized (prefs_accessLock) {
					SharedPreferences.Editor editor = prefs_savedData.edit();
					
					if (toAdd != null) {
						for (Map.Entry<String, Object> et : toAdd.entrySet()) {
							String key = et.getKey();
							Object value = et.getValue();
							// A null value goes through putString. Values of any other type than
							// the five listed stay in the cache but are never written to disk.
							if (value instanceof String || value == null) {
								editor.putString(key, (String) value);
								
							} else if (value instanceof Boolean) {
								editor.putBoolean(key, (Boolean) value);
								
							} else if (value instanceof Integer) {
								editor.putInt(key, (Integer) value);
								
							} else if (value instanceof Long) {
								editor.putLong(key, (Long) value);
								
							} else if (value instanceof Float) {
								editor.putFloat(key, (Float) value);
							}
						}
					}
					
					if (toRemove != null) {
						for (String key : toRemove) {
							editor.remove(key);
						}
					}
					
					// apply persists asynchronously; if invoking it throws, the catch falls back
					// to a blocking commit.
					if (prefs__applyMethod == null) {
						editor.commit();
						
					} else {
						try {
							prefs__applyMethod.invoke(editor);
							
						} catch (Exception e) {
							editor.commit();
						}
					}
				}
			}
		};
		
		// Without apply the blocking commit runs on its own thread; with apply the runnable runs
		// inline, because apply itself does not block.
		if (prefs__applyMethod == null) {
			new Thread(commit).start();
		} else {
			commit.run();
		}
	}
	
	/**
	 * A cached value wins. Otherwise the type of defaultValue picks the getter: getPrefsInt("x",
	 * 5) reads getInt("x", 5). A default of any other type returns null.
	 */
	private Object readFromPrefs(String key, Object defaultValue) {
		Object value = prefs_cachedData.get(key);
		
		if (value == null) {
			if (defaultValue instanceof String || defaultValue == null) {
				value = prefs_savedData.getString(key, (String) defaultValue);
				
			} else if (defaultValue instanceof Boolean) {
				value = prefs_savedData.getBoolean(key, (Boolean) defaultValue);
				
			} else if (defaultValue instanceof Integer) {
				value = prefs_savedData.getInt(key, (Integer) defaultValue);
				
			} else if (defaultValue instanceof Long) {
				value = prefs_savedData.getLong(key, (Long) defaultValue);
				
			} else if (defaultValue instanceof Float) {
				value = prefs_savedData.getFloat(key, (Float) defaultValue);
			}
		}
		
		return value;
	}
	
	public String getPrefsString(String key, String defaultValue) {
		return DataUtils.getStringValue(readFromPrefs(key, defaultValue));
	}
	
	public int getPrefsInt(String key, int defaultValue) {
		return DataUtils.getIntValue(readFromPrefs(key, defaultValue));
	}

	public boolean getPrefsBoolean(String key, boolean defaultValue) {
		return DataUtils.getBoolValue(readFromPrefs(key, defaultValue));
	}
	
	/**
	 * This overload boxes the default as a Long, so a disk read goes through getLong.
	 */
	public long getPrefsInt(String key, long defaultValue) {
		return DataUtils.getLongValue(readFromPrefs(key, defaultValue));
	}
	
	public float getPrefsFloat(String key, float defaultValue) {
		return DataUtils.getFloatValue(readFromPrefs(key, defaultValue));
	}
	
	public void removePrefsObjects(String... keys) {
		// The varargs array becomes a fixed-size list view for _writeToPrefs.
		_writeToPrefs(null, Arrays.asList(keys));
	}
	
	public void removePrefsObjects(List<String> keysToRemove) {
		_writeToPrefs(null, keysToRemove);
	}
	
	public void setPrefsObjects(Map<String, Object> values) {
		_writeToPrefs(values, null);
	}

	public void setPrefsString(String key, String value) {
		// The cast to Object makes singletonMap produce a Map<String, Object>.
		_writeToPrefs(Collections.singletonMap(key, (Object) value), null); 
	}
	
	public void setPrefsInt(String key, int value) {
		_writeToPrefs(Collections.singletonMap(key, (Object) value), null); 
	}

	public void setPrefsLong(String key, long value) {
		_writeToPrefs(Collections.singletonMap(key, (Object) value), null); 
	}
	
	public void setPrefsBoolean(String key, boolean value) {
		_writeToPrefs(Collections.singletonMap(key, (Object) value), null); 
	}
	
	public void setPrefsFloat(String key, float value) {
		_writeToPrefs(Collections.singletonMap(key, (Object) value), null); 
	}
	
	public boolean launchPlaybackAtStart() { return true; }
	
	
	public static RadioactivePrefs shared() {
		return sharedInstance;
	}
	
	/**
	 * Order matters: handler is assigned before postUserProfile passes it to the background
	 * request, and the cache and apply method are ready before any write.
	 */
	protected RadioactivePrefs(Activity _activity, Handler _handler, String _msgQuitIfTooLong) {
		activity = _activity;
		msgQuitIfTooLong = _msgQuitIfTooLong;
		handler = _handler;

		prefs_cachedData.putAll(prefs_savedData.getAll());
		
		Method applyMethod = null;
	    try {
	        // Reflection lookup; if Editor lacks apply the exception is swallowed and the field
	        // stays null.
	        applyMethod = SharedPreferences.Editor.class.getMethod("apply");
	    } catch (Exception e) {
	    }
	    prefs__applyMethod = applyMethod;
		
		__loadFavorites();
		
		/**
		 * facebook login
		 */
		String facebookUserJSON = getPrefsString(kPrefsFacebook__user, null);
		// Malformed stored JSON leaves facebookUser null, and no profile is posted.
		if (!StringUtils.IsNullOrEmpty(facebookUserJSON)) {
			try {
				this.facebookUser = new FacebookUser(new JSONObject(facebookUserJSON));
				postUserProfile();
			} catch (JSONException e) {
				// stored json is malformed
			}
		}
		
		/**
		 * twitter
		 */
		twitterUID = getPrefsString(kPrefsTwitter__UID, null); // twitter UID
		
		// set shared right here
		sharedInstance = this;
	}
	
	/**
	 * facebook
	 */
	
	public FacebookUser getFacebookUser() {
		return facebookUser;
	}
	
	public String twitterUID() {
		return twitterUID;
	}
	
	public void setFacebookUser(FacebookUser user) {
		facebookUser = user;
		
		// Saved to both the default and the service preferences so the other process can read the
		// user; user must be non-null.
		setPrefsString(kPrefsFacebook__user, user.json.toString());
		storeToServicePrefs(kPrefsFacebook__user, user.json.toString());
	}
	
	public void setTwitterUID(String uid) {
		// Only persists the id; the twitterUID field keeps its value until the constructor reads
		// it again.
		setPrefsString(kPrefsTwitter__UID, uid);
	}
	
	protected boolean bSendingProfile = false;
	final Handler handler;
	
	public boolean IsSendingProfile(){
		return bSendingProfile;
	}
	
	/**
	 * bSendingProfile stops a second request while one is in flight. The callback clears it
	 * whatever the outcome, and marks the profile as sent only for a valid response.
	 */
	public void postUserProfile() {
		if (facebookUser == null || bSendingProfile)
			return;
		
		bSendingProfile = true;
		
		StringBuffer url = new StringBuffer("http://apps.station-app.example/listeners.php?a=new");
		url.append("&deviceType=").append(RadioactiveApp.shared.getDeviceType())
	    .append("&deviceId=").append(RadioactiveApp.DEVICE_ID)
	    .append("&f_fbId=").append(StringUtils.URLEncode(facebookUser.id))
	    .append("&f_first_name=").append(StringUtils.URLEncode(facebookUser.firstName))
	    .append("&f_last_name=").append(StringUtils.URLEncode(facebookUser.lastName))
	    .append("&f_gender=").append(facebookUser.gender);
		
		HttpUtils.GETInBackground(url.toString(), false, new HttpUtils.ResultListener() {
			@Override
			public void onResult(HttpResponse response) {
				bSendingProfile = false;
				
				if (response.isValid()) {
					setPrefsBoolean(kPrefsFacebook__userProfileSent, true);
				}
				
			}
		}, handler);
	}
	
	public boolean bUserProfileSent() {
		return getPrefsBoolean(kPrefsFacebook__userProfileSent, false);
	}
	
	/**
	 * object store -- don't use this for something that is potentially insanely huge tho
	 */
	
	public static void storeObjectToPrefs(String key, Object obj) {
		// Writes straight to the default preferences with commit, bypassing prefs_cachedData, so
		// cached reads of the same key keep the value loaded at construction.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(RadioactiveApp.shared);
		SharedPreferences.Editor editor = settings.edit();
		
		byte[] serialized = MiscUtils.objectToBytes(obj);
		
		// Base64 turns the serialized bytes into text that a string preference can hold.
		String sSerialized = new String(Base64Coder.encode(serialized));
		editor.putString(key, sSerialized);
		
		editor.commit();
	}
	
	public static Object loadObjectFromPrefs(String key) {
		Object o = null;
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(RadioactiveApp.shared);

		String sSerialized = settings.getString(key, null);
		// A missing key returns null without decoding.
		if (sSerialized != null) {
			byte[] serialized = Base64Coder.decode(sSerialized);
			o = MiscUtils.bytesToObject(serialized);
		}

		return o;
	}
	
	public String loadLastPlayedMusicStationIdFromPrefs() {
		return getPrefsString(kPrefsLastPlayedStation, null);
	}
	
	/**
	 * Falls back to getDefaultStationId only when the stored id is null or empty. A null id yields
	 * kDefaultStationId. An empty one comes back as "", which is still empty, so the method
	 * returns null. A non-empty id absent from availableStations also gives null.
	 */
	public MusicStation loadLastPlayedMusicStationFromPrefs() {
		String stationId = loadLastPlayedMusicStationIdFromPrefs();
		if (StringUtils.IsNullOrEmpty(stationId)) {
			stationId = getDefaultStationId(true);
		}

		return !StringUtils.IsNullOrEmpty(stationId) ? availableStations.get(stationId) : null;
	}
	
	public void saveLastPlayedMusicStationToPrefs(MusicStation station) {
		setPrefsString(kPrefsLastPlayedStation, station.id);
	}
	
	protected String kDefaultStationId = null;
	
	public String getDefaultStationId(boolean bForceDefault) {
		String stationId = getPrefsString(kPrefsLastPlayedStation, null);
		if (stationId == null && bForceDefault)
			stationId = kDefaultStationId;
		
		return stationId;
	}
	
	/**
	 * The given id is also stored as the last-played station, so later reads of that key return
	 * it.
	 */
	public void setDefaultStationId(String stationId) {
		setPrefsString(kPrefsLastPlayedStation, stationId);
		kDefaultStationId = stationId;
	}
	
	public boolean getAdsFromAppConfig() {
		return true;
	}
	
	public final HashMap<String, ProgramItem> availablePrograms = new HashMap<String, ProgramItem>();
	public ProgramItem curProgram = null;
	
	public HashMap<String, MusicStation> availableStations = new HashMap<String, MusicStation>();
	public MusicStation defaultStation = null;
	
	public final HashMap<String, MusicMeta> favoriteSongs = new HashMap<String, MusicMeta>();
	public long lastFavoritesChanges = 0;
	
	/**
	 * Order of choice: the given id, then defaultStation's id, then the stored last-played id. An
	 * empty result becomes null.
	 */
	private String __guessStationIdIfNeeded(String _stationId) {
		String stationId = _stationId;
		if (StringUtils.IsNullOrEmpty(stationId)) {
			if (defaultStation == null) {
				stationId = loadLastPlayedMusicStationIdFromPrefs();
			} else {
				stationId = defaultStation.id;
			}
		}
		
		return StringUtils.NullIfEmpty(stationId);
	}
	
	ProgressDialog sendingDataDialog = null;
	private static final String kFavoritesManagementUrl = "http://apps.station-app.example/listeners.php?a=ACTION&stationId=STATION_ID&fbId=FB_ID&deviceId=DEVICE_ID&deviceType=DEVICE_TYPE&songId=SONG_ID";

	/**
	 * Runs on the handler's thread kMaxDLDuration after being posted. It acts only if a dialog is
	 * still open, then clears the field.
	 */
	private final Runnable fQuitIfTooLong = new Runnable() {
		@Override
		public void run() {
			if (sendingDataDialog != null) {
				if (!StringUtils.IsNullOrEmpty(msgQuitIfTooLong)) {
					Toast.makeText(activity, msgQuitIfTooLong, Toast.LENGTH_SHORT).show();
				}
				
				sendingDataDialog.dismiss();
				sendingDataDialog = null;
			}
		}
	};
	private final Boolean sendingDataDialogLock = true;
	
	protected void __updateServerFavorites(String _stationId, String action, String songId, final String msgDone) {
		// The timeout is armed before the dialog appears, so a request that never answers still
		// clears the dialog. An earlier request's timeout is replaced.
		handler.removeCallbacks(fQuitIfTooLong);
		handler.postDelayed(fQuitIfTooLong, kMaxDLDuration);
		
		this.sendingDataDialog = ProgressDialog.show(activity, "", "Processing...", true);

		String stationId = __guessStationIdIfNeeded(_stationId);
		
		// Only ACTION, STATION_ID and SONG_ID are replaced here; an unknown station becomes an
		// empty value. The other placeholders reach prepareUrl as they stand.
		String serverUrl = RadioactiveApp.shared.prepareUrl(
				(kFavoritesManagementUrl).replace("STATION_ID", StringUtils.EmptyIfNull(stationId))
				                         .replace("ACTION", action)
						                 .replace("SONG_ID", StringUtils.URLEncode(songId))
				);
				
		HttpUtils.GETInBackground(serverUrl,
				false, new HttpUtils.ResultListener() {
					@Override
					public void onResult(HttpResponse reponse) {
						// The toast is shown whatever the response holds.
						if (!StringUtils.IsNullOrEmpty(msgDone)) {
							Toast.makeText(activity, msgDone, Toast.LENGTH_SHORT).show();
						}
						
						// The timeout may have closed the dialog already.
						dismissSendingDialog();
					} 
				},
				handler);

	}
	
	/**
	 * Keyed by songId, so adding the same song again replaces the entry. With save, the whole map
	 * is serialized on the caller's thread while the dialog shows, and the dialog is dismissed
	 * within the same call.
	 */
	public void addSongToFavorites(String stationId, MusicMeta song, String msgDone, boolean save) {
		if (song == null || StringUtils.IsNullOrEmpty(song.songId))
			return;
		
		favoriteSongs.put(song.songId, song);
		lastFavoritesChanges = System.currentTimeMillis();
		
		if (save) {
			sendingDataDialog = ProgressDialog.show(activity, "", "Processing...", true);
			__saveFavorites();
			if (!StringUtils.IsNullOrEmpty(msgDone)) {
				Toast.makeText(activity, msgDone, Toast.LENGTH_SHORT).show();
			}
			
			sendingDataDialog.dismiss();
			sendingDataDialog = null;
		}
	}
	
	/**
	 * Removing an id that is not a favorite still updates lastFavoritesChanges and, with save,
	 * rewrites the map.
	 */
	public void deleteSongFromFavorites(String stationId, String songId, String msgDone, boolean save) {
		if (StringUtils.IsNullOrEmpty(songId))
			return;
		
		favoriteSongs.remove(songId);
		lastFavoritesChanges = System.currentTimeMillis();
		
		if (save) {
			sendingDataDialog = ProgressDialog.show(activity, "", "Processing...", true);
			__saveFavorites();
			if (!StringUtils.IsNullOrEmpty(msgDone)) {
				Toast.makeText(activity, msgDone, Toast.LENGTH_SHORT).show();
			}

			sendingDataDialog.dismiss();
			sendingDataDialog = null;
		}
	}
	
	public boolean isFavoriteSong(String songId) {
		return favoriteSongs.containsKey(songId);
	}
	
	public Set<String> getFavoriteSongIds() {
		// Returns a live view of the map's keys, so later adds and deletes show through it.
		return favoriteSongs.keySet();
	}
	
    public Collection<MusicMeta> getFavoriteSongs() {
    	return favoriteSongs.values();
    }
	
	private void __saveFavorites() {
		storeObjectToPrefs(kPrefsFavorites, favoriteSongs);
	}
	
	@SuppressWarnings("unchecked")
	private void __loadFavorites() {
		favoriteSongs.clear();
		
		Object obj = loadObjectFromPrefs(kPrefsFavorites);
		if (obj != null) {
			// The stored object is assumed to be the map written by __saveFavorites; the unchecked
			// cast is not verified per entry.
			favoriteSongs.putAll((Map<String, MusicMeta>) obj);
		}
	}
	
	private String __getItemLastUpdateKey(String itemType, String itemId) {
		// For example, ("program", "42") gives "program:42:last-update".
		return itemType + ":" + itemId + ":last-update";
	}
	
	public String getItemLastUpdate(String itemType, String itemId) {
		return getPrefsString(__getItemLastUpdateKey(itemType, itemId), null);
	}
	
	public void setItemLastUpdate(String itemType, String itemId, String date) {
		setPrefsString(__getItemLastUpdateKey(itemType, itemId), date);
	}
	
	/**
	 * Returns true only when a previous date exists and differs. The first call for an item stores
	 * the date and returns false. A later different date is stored and returns true, and the same
	 * date returns false.
	 */
	public boolean isItemUpdated(String itemType, String itemId, String updateDate) {
		String previousUpdateDate = getItemLastUpdate(itemType, itemId);
		boolean isUpdated = previousUpdateDate == null || !previousUpdateDate.equals(updateDate);

		if (isUpdated) {
			setItemLastUpdate(itemType, itemId, updateDate);
		}
		
		return isUpdated && previousUpdateDate != null;
	}
	
	public String lastAppMessageId() {
		return getPrefsString(kPrefs_AppMessageId, null);
	}
	
	public void set_lastAppMessageId(String id) {
		setPrefsString(kPrefs_AppMessageId, id);
	}
	
	public void dismissSendingDialog() {
		synchronized (sendingDataDialogLock) {
			if (this.sendingDataDialog != null) {
				this.sendingDataDialog.dismiss();
				this.sendingDataDialog = null;
			}
		}
	}

	/**
	 * Does nothing without an activity. It re-arms the timeout, closes any open dialog and shows a
	 * new one, all under the dialog lock.
	 */
	public void createSendingDialog(String msg) {
		if (activity != null) {
			synchronized (sendingDataDialogLock) {
				handler.removeCallbacks(fQuitIfTooLong);
				handler.postDelayed(fQuitIfTooLong, kMaxDLDuration);

				if (this.sendingDataDialog != null) {
					this.sendingDataDialog.dismiss();
					this.sendingDataDialog = null;
				}

				this.sendingDataDialog = ProgressDialog.show(activity, "", msg, true);
			}
		}
	}
}
