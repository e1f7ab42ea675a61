/*
 * Base Android application that an app subclass completes by supplying keys, URLs, resource ids
 * and its main activity class. Initialize must run first. It fills the public static fields
 * (package name, log tag, device flags, screen size, display metrics, version, device id), sets up
 * web view cookies and the bitmap cache, and publishes the instance in shared, which static
 * helpers such as getVoteUrl read. The name-based resource helpers look up ids in the app package
 * and feed app__getDrawable, which prefers a cached scaled bitmap. prepareUrl fills URL
 * placeholders from those statics and from the shared RadioactivePrefs.
 */
package sg.vallavio.app.common;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.facebook.android.FacebookUser;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import sg.vallavio.analytics.Analytics;
import sg.vallavio.analytics.AnalyticsFlurry;
import sg.vallavio.analytics.GoogleAnalytics;
import sg.vallavio.app.config.parser.ParserFactory;
import sg.vallavio.utils.DataUtils;
import sg.vallavio.utils.StringUtils;

public abstract class RadioactiveApp extends Application {

	/**
	 * Preferences key that holds the generated device id, so later starts reuse the id made on the
	 * first one.
	 */
	private static final String UID_KEY = "UID";

	public static String PACKAGE_NAME = null;
	public static String LOG_TAG = "RADIOactive";
	/**
	 * Stays "unknown" until Initialize replaces it with the stored or newly generated id from
	 * getDeviceId_2.
	 */
	public static String DEVICE_ID = "unknown";
	public static String APP_VERSION = null;
	public static boolean hasPhone = false;
	public static boolean canReadPhoneState = false;
	public static boolean isSamsungTablet = false;
	public static boolean isSmallScreen = false;
	public static boolean isNormalScreen = false;
	public static boolean isLargeScreen = false;
	public static boolean isXLargeScreen = false;
	/**
	 * Set by Initialize. Static callers such as getVoteUrl dereference it, so they throw a
	 * NullPointerException if Initialize has not run.
	 */
	public static RadioactiveApp shared = null;

	public static DisplayMetrics display = new DisplayMetrics();

	/**
	 * Filled lazily by the lookup helpers, so they also work when Initialize was not called.
	 */
	public Resources resources = null;

	protected List<Analytics.Delegate> analyticsDelegates = new ArrayList<Analytics.Delegate>();

	// ***************************
	// Init block
	// ***************************

	public void Initialize(String logTag) {
		// This has to be the first call, because the lookup helpers, prepareUrl and getVoteUrl
		// read PACKAGE_NAME, DEVICE_ID, APP_VERSION and shared as set here. A null or empty logTag
		// falls back to the package name.
		PACKAGE_NAME = getPackageName();
		LOG_TAG = StringUtils.IsNullOrEmpty(logTag) ? PACKAGE_NAME : logTag;
		RadioactiveApp.shared = this;

		// cookie handling for web views
		CookieSyncManager.createInstance(this);
		// CookieSyncManager.createInstance has to come before getInstance. Expired and session
		// cookies are then dropped, so web views start each launch without the previous session's
		// cookies.
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		CookieSyncManager.getInstance().startSync();
		cookieManager.removeExpiredCookie();
		cookieManager.removeSessionCookie();

		RadioactiveCacheManager.Init(getCacheDir(), this);

		String model = Build.MODEL;
		// A device counts as a Samsung tablet when the maker is samsung in any letter case and the
		// model starts with GT-P.
		isSamsungTablet = "samsung".equalsIgnoreCase(Build.MANUFACTURER) && model.startsWith("GT-P");
		hasPhone = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		// Reading phone state only counts on a device with a phone radio, so a device without one
		// gets false even when the permission is granted.
		canReadPhoneState = hasPhone && (checkCallingOrSelfPermission(android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED);

		int screenLayout = getResources().getConfiguration().screenLayout;
		// The size is a value under the size mask, not a set of flags.
		isSmallScreen = (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL;
		isNormalScreen = (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL;
		isLargeScreen = (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE;
		isXLargeScreen = (screenLayout & Configuration.SCREENLAYOUT_SIZE_XLARGE) == Configuration.SCREENLAYOUT_SIZE_XLARGE;

		((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(display);

		// Version name
		try {
			// If the package is not found, APP_VERSION stays null, and prepareUrl turns that into
			// an empty string.
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
			APP_VERSION = info.versionName;
		} catch (PackageManager.NameNotFoundException nme) {
			APP_VERSION = null;
		}

		DEVICE_ID = getDeviceId_2();
		Log.d(LOG_TAG, "Device:" + DEVICE_ID);
	}

	/**
	 * Only checks that an active network exists. Its connected state is not tested.
	 */
	public boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null;
	}

	/**
	 * Ids of zero or less give null. Otherwise a scaled bitmap from RadioactiveCacheManager is
	 * preferred and wrapped in a BitmapDrawable, and the drawable is loaded straight from
	 * resources only when the cache returns none.
	 */
	public Drawable app__getDrawable(int res) {
		if (null == resources) {
			resources = this.getResources();
		}
		Drawable drawable = null;
		if (res > 0) {
			Bitmap b = RadioactiveCacheManager.getScaledBitmap(res);
			if (b != null) {
				drawable = new BitmapDrawable(resources, b);
			} else {
				drawable = resources.getDrawable(res);
			}
		}
		return drawable;
	}

	/**
	 * App can override to handle this
	 */
	public int getDefaultOrientation() {
		return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	}

	// ***************************
	// Helper methods
	// ***************************

	public int getDrawableIdForName(String res) {
		// Resources.getIdentifier returns 0 when no drawable with that name exists in the app
		// package, and app__getDrawable turns that 0 into null. The view, layout, menu, color and
		// string helpers below follow the same pattern.
		if (null == resources) {
			resources = this.getResources();
		}
		if (PACKAGE_NAME == null) {
			PACKAGE_NAME = this.getPackageName();
		}
		return resources.getIdentifier(res, "drawable", PACKAGE_NAME);
	}

	public Drawable getDrawableForName(String res) {
		return app__getDrawable(getDrawableIdForName(res));
	}

	public String getResourceNameForUrl(String url) {
		String resName = url;
		int pos = resName.lastIndexOf("/");
		if (pos > 0)
			resName = resName.substring(pos + 1);
		pos = resName.indexOf(".");
		if (pos > 0)
			resName = resName.substring(0, pos);
		return resName.trim();
	}

	public int getDrawableIdForUrl(String url) {
		String res = getResourceNameForUrl(url);
		return getDrawableIdForName(res);
	}

	public Drawable getDrawableForUrl(String url) {
		return app__getDrawable(getDrawableIdForUrl(url));
	}

	public int getDrawableIdForStation(String stationId, String res) {
		// Station-specific names are the station id, an underscore and the name, so station "abc"
		// with "logo" looks up abc_logo.
		return getDrawableIdForName((stationId + "_") + res);
	}

	public int getViewIdForName(String res) {
		if (null == resources) {
			resources = this.getResources();
		}
		if (PACKAGE_NAME == null) {
			PACKAGE_NAME = this.getPackageName();
		}
		return resources.getIdentifier(res, "id", PACKAGE_NAME);
	}

	public int getLayoutIdForName(String resname) {
		if (null == resources) {
			resources = this.getResources();
		}
		if (PACKAGE_NAME == null) {
			PACKAGE_NAME = this.getPackageName();
		}
		return resources.getIdentifier(resname, "layout", PACKAGE_NAME);
	}

	public int getMenuIdForName(String resname) {
		if (null == resources) {
			resources = this.getResources();
		}
		if (PACKAGE_NAME == null) {
			PACKAGE_NAME = this.getPackageName();
		}
		return resources.getIdentifier(resname, "menu", PACKAGE_NAME);
	}

	public int getColorIdForName(String resname) {
		if (null == resources) {
			resources = this.getResources();
		}
		if (PACKAGE_NAME == null) {
			PACKAGE_NAME = this.getPackageName();
		}
		return resources.getIdentifier(resname, "color", PACKAGE_NAME);
	}

	public int getStringIdForName(String resname) {
		if (null == resources) {
			resources = this.getResources();
		}
		if (PACKAGE_NAME == null) {
			PACKAGE_NAME = this.getPackageName();
		}
		return resources.getIdentifier(resname, "string", PACKAGE_NAME);
	}

	/**
	 * Returns null when the name is unknown (id 0) or when the lookup throws. The exception is
	 * only printed.
	 */
	public String getString(String resname) {
		String value = null;
		try {
			int id = getStringIdForName(resname);
			value = getValueForResource(id);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}

	public String getColor(String resname) {
		String value = null;
		try {
			int id = getColorIdForName(resname);
			value = getValueForResource(id);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}

	public String getValueForResource(int res) {
		// Zero is the not-found id from getIdentifier, so it maps to null instead of raising a
		// resource error.
		return res == 0 ? null : getString(res);
	}

	public String prepareUrl(String urlString) {
		// A null URL is returned unchanged. When the prefs or the Facebook user are missing, each
		// value falls back to an empty string, or "0" for NOADS. The device, Facebook and Twitter
		// ids are URL-encoded, while the station id, app name and version are inserted as they
		// are.
		if (null != urlString) {
			RadioactivePrefs prefs = RadioactivePrefs.shared();
			FacebookUser user = prefs != null ? (prefs.getFacebookUser()) : null;

			String deviceType = getDeviceType();
			String deviceId = StringUtils.URLEncode(DEVICE_ID);
			String fbId = StringUtils.URLEncode(user != null ? StringUtils.EmptyIfNull(user.id) : "");
			String twitterId = StringUtils.URLEncode(StringUtils.EmptyIfNull(prefs != null ? prefs.twitterUID : null));

			String stationId = StringUtils.EmptyIfNull(prefs != null ? (RadioactivePrefs.shared().loadLastPlayedMusicStationIdFromPrefs()) : null);
			String app = StringUtils.EmptyIfNull(getString("XApp__name"));
			// NOADS becomes "1" only when getAdsFromAppConfig returns true.
			String removeAds = prefs != null ? (prefs.getAdsFromAppConfig() ? "1" : "0") : "0";
			// Placeholders are plain, case-sensitive substring replacements applied in order, so
			// APP_VERSION must be replaced before APP. With version "2.1" and app "Foo",
			// "v=APP_VERSION" becomes "v=2.1"; in the reverse order it would become
			// "v=Foo_VERSION".
			String app_version = StringUtils.EmptyIfNull(APP_VERSION);

			// both spellings of each placeholder are accepted
			urlString = urlString.replace("DEVICEID", deviceId).replace("DEVICE_ID", deviceId).replace("DEVICETYPE", deviceType).replace("DEVICE_TYPE", deviceType).replace("FBID", fbId).replace("FB_ID", fbId).replace("TWITTERID", twitterId).replace("TWITTER_ID", twitterId).replace("STATION_ID", stationId).replace("STATIONID", stationId).replace("APP_VERSION", app_version).replace("APP", app).replace("NOADS", removeAds);
		}
		return urlString;
	}
	
	public String getDeviceType() {
		return "android";
	}

	/**
	 * Subclasses override these to choose a config parser. NONE is the default for all four.
	 */
	public ParserFactory.ParserType getAdConfigParser() {
		return ParserFactory.ParserType.NONE;
	}

	public ParserFactory.ParserType getStationConfigParser() {
		return ParserFactory.ParserType.NONE;
	}

	public ParserFactory.ParserType getProgramConfigParser() {
		return ParserFactory.ParserType.NONE;
	}

	public ParserFactory.ParserType getEventConfigParser() {
		return ParserFactory.ParserType.NONE;
	}

	// ***************************
	// Abstract methods ( override)
	// ***************************
	// ** Strings **

	public abstract String getAppName();

	public abstract String getConfigUrl();

	public abstract Class<?> app__getXMainActivityClass();

	public abstract String getFacebookAPIKey();
	
	public abstract String getFacebookAPISecret();
	
	public abstract String getFacebookAppId();
	
	public abstract String getFacebookAppUrl();

	public abstract String getTwitterAPIKey();
	
	public abstract String getTwitterAPISecret();
	
	public abstract String getFlurryAPIKey();

	public abstract String getAdsConfigUrl();
	
	public abstract String getGoogleAnalyticsKey();

	public abstract String getDefaultStationId();

	// **** Resource Mapping ****

	public enum StringRes {
		// ** Audio player strings**
		Audio__errInvalidStreamUrl,
		Audio__errDecoding,
		Audio__errConnLost,
		Audio__errConnFailed,
		Audio__errWritingPCMBuffer,
		Audio__errConnTryNextURL,
		Audio__CheckingStream,
		Audio__PreparingStream,
		Audio__StreamReady,
		Audio__Stopped,
		Audio__Buffering,
		Audio_AAC__errSetup_codec,
		Audio_MMS__errSetup_packetizer,
		Audio_MMS__errSetup_codec,
		Audio_MMS__errSetup_stream,
		Audio_PCM__errPlayFail,
		Audio_PCM__errSetupPlayer,
		Audio_Native__errSetupPlayer,
		// ** App **
		App__errJNIInit,
		// ** Services **
		Service__NotificationNoStationName,
		Service__NotificationMessage,
		// ** Meta **
		Meta__LyricsNotAvailable,
	}

	/**
	 * Each subclass maps every StringRes to its own resource id. app__getResource treats an id of
	 * zero or less as absent and returns null.
	 */
	public abstract int app__getResourceId(StringRes res);

	public String app__getResource(StringRes res) {
		int id = app__getResourceId(res);
		return id > 0 ? getString(id) : null;
	}

	public enum DrawableRes {
		defaultStationLogo, defaultAlbumCover, 
		serviceNotifyId,
		service__icon_notify
	}

	public abstract int app__getResourceId(DrawableRes res);

	public Bitmap app__getResourceAsBitmap(DrawableRes res) {
		// Decodes a new bitmap on every call without going through RadioactiveCacheManager. Ids of
		// zero or less give null.
		int id = app__getResourceId(res);
		return id <= 0 ? null : BitmapFactory.decodeResource(getResources(), id);
	}

	private String getDeviceId_2() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// An id is generated only when none is stored. It is then committed, so it stays fixed
		// until the app's preferences are cleared.
		String deviceId = prefs.getString(UID_KEY, null);
		if (StringUtils.IsNullOrEmpty(deviceId)) { //first time
			// The "" + prefix turns a null result into the text "null", so the hashCode calls
			// below cannot fail on null.
			final String androidId = "" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
			long code = 0;
			//if user has allowed access to phone state, read from there
			if (checkCallingOrSelfPermission("android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED) {
				TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				final String tmDevice = "" + tm.getDeviceId();
				final String tmSerial = "" + tm.getSimSerialNumber();
				// The device id hash is shifted into the upper 32 bits, and the SIM serial hash is
				// ORed into the lower bits.
				code = (((long) tmDevice.hashCode()) << 32) | tmSerial.hashCode();
			} else {
				// otherwise fall back to the wifi mac address
				WifiManager wifiMan = (WifiManager) getSystemService(Context.WIFI_SERVICE);
				WifiInfo wifiInf = wifiMan.getConnectionInfo();
				// If no MAC address is returned, code stays 0 and only the Android id hash varies
				// between devices.
				String macAddr = wifiInf.getMacAddress();
				if(!StringUtils.IsNullOrEmpty(macAddr)) {
					code = macAddr.hashCode();
				}
			}
			
			// The Android id hash becomes the most significant 64 bits and code the least
			// significant, and toString gives the usual 36-character hyphenated form.
			deviceId = new UUID(androidId.hashCode(), code).toString();
			
			//save when generated.
			prefs.edit().putString(UID_KEY, deviceId).commit();
		}
		return deviceId;
	}
	
	/**
	 * 
	 * @param version1
	 * @param version2
	 * @return -1 if version1 is less than version2<br>
	 *         1 if version1 is greater than version2<br>
	 *         0 if version1 equals version2<br>
	 */
	public static int compareVersions(String version1, String version2) {
		// Compares dot-separated parts as numbers via DataUtils.getIntValue and stops at the first
		// difference, so "1.2" against "1.10" compares 2 with 10 and returns -1. Only the parts
		// present in both strings are compared, so "1.0" against "1.0.1" gives 0. A null argument
		// throws a NullPointerException.
		final String[] s_v1_nums = version1.split("\\."), s_v2_nums = version2.split("\\.");
		final int len = Math.min(s_v1_nums.length, s_v2_nums.length);

		for (int i = 0; i < len; i++) {
			int v1_num = 0, v2_num = 0;
			if (i < s_v1_nums.length) {
				v1_num = DataUtils.getIntValue(s_v1_nums[i]);
			}
			if (i < s_v2_nums.length) {
				v2_num = DataUtils.getIntValue(s_v2_nums[i]);
			}
			if (v1_num != v2_num) {
				return v1_num > v2_num ? 1 : -1;
			}
		}
		return 0;
	}

	public List<Analytics.Delegate> app__getAnalyticsDelegates() {
		// The delegates are added only while the list is empty, so each is added once.
		final boolean bFirstCall = analyticsDelegates.size() == 0;
		if (bFirstCall) {
			analyticsDelegates.add(new AnalyticsFlurry(getFlurryAPIKey(), true));
		}

		// ***************************
		// Google Analytics
		// ***************************
		String analyticsKey = getGoogleAnalyticsKey();
		// Google Analytics is added on the first call only, and only when the subclass returns a
		// non-empty key. Flurry is always added first.
		if (bFirstCall && !StringUtils.IsNullOrEmpty(analyticsKey)) {
			analyticsDelegates.add(new GoogleAnalytics(analyticsKey, true));
		}

		return analyticsDelegates;
	}

	public static boolean loadLibrary(String libname) {
		// Tries System.loadLibrary, then four absolute .so paths in turn, printing the stack trace
		// of each failure. It returns false only when all five attempts fail. The package path is
		// built from PACKAGE_NAME, so it points to the app's folder only after Initialize has set
		// that field.
		boolean loaded = true;

		Log.i("XXX", "Lib Loading >=== " + libname);
		try {
			System.loadLibrary(libname);
		} catch (Throwable le) {

			le.printStackTrace();
			try {
				System.load("/data/data/" + PACKAGE_NAME + "/lib/" + libname + ".so");
			} catch (Throwable e2) {
				e2.printStackTrace();
				try {
					System.load("/system/lib/" + libname + ".so");
				} catch (Throwable e) {
					e.printStackTrace();
					try {
						System.load("/data/" + libname + ".so");
					} catch (Throwable t) {
						t.printStackTrace();
						try {
							System.load("/data/lib/" + libname + ".so");
						} catch (Throwable th) {
							th.printStackTrace();
							loaded = false;
						}
					}
				}
			}
		}

		return loaded;
	}

	public String getDeviceUserAgent() {
		return System.getProperty("http.agent");
	}

	public boolean useMockConfig() {
		return false;
	}

	public String getTwitterCallbackUrl() {
		return "radioactive." + getDefaultStationId() + "://twitter";
	}
	
	public static String getVoteUrl(String stationId, String songId, int vote) {
		// Values are appended without URL encoding, and shared must already be set by Initialize
		// for the device type.
		StringBuffer url = new StringBuffer();
		url.append("http://apps.vendor.example/listeners.php?")
		.append("a=vote&")
		.append("deviceType=").append(shared.getDeviceType()).append("&")
		.append("rating=").append(vote).append("&")
		.append("songId=").append(songId).append("&")
		.append("stationId=").append(stationId).append("&")
		.append("deviceId=").append(DEVICE_ID);
		return url.toString();
	}
}
