/*
 * Base activity for a streaming radio app. onCreate sets up the social clients, preferences, the
 * service connection, screen-state receivers, ad views, an on-air schedule poll and location
 * updates. When the service connects, the app config is loaded from cache or downloaded through
 * the service. Download results return through
 * RadioactiveService__onFileDownloadOperationCompleted, which feeds onConfigLoaded and
 * onAdsConfigLoaded, and each of those reschedules its next reload on mHandler. Ad and special
 * media playback (video, splash image, audio) share the specialPlayingMedia__ fields and the
 * onCompletionCallbacks map keyed by uid, so a media item can be stopped early and still run its
 * cleanup. Voting, favorites and sharing report through the service's analytics, and Adswizz zone
 * info is fetched per station and kept in activity preferences.
 */
package sg.vallavio.app.common;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.VideoView;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.FacebookUser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;

import sg.vallavio.ads.Ad;
import sg.vallavio.ads.AdsManager;
import sg.vallavio.adswizz.Adswizz;
import sg.vallavio.adswizz.AdswizzParserResult;
import sg.vallavio.analytics.Analytics;
import sg.vallavio.app.config.parser.ParserFactory;
import sg.vallavio.audio.MusicMeta;
import sg.vallavio.audio.MusicStation;
import sg.vallavio.service.RadioactiveAudioStatus;
import sg.vallavio.service.RadioactiveService;
import sg.vallavio.service.RadioactiveServiceConnection;
import sg.vallavio.themes.ThemesManager;
import sg.vallavio.utils.FileUtils;
import sg.vallavio.utils.HttpResponse;
import sg.vallavio.utils.HttpUtils;
import sg.vallavio.utils.IntentSupport;
import sg.vallavio.utils.ResourceFile;
import sg.vallavio.utils.StringUtils;
import sg.vallavio.views.controllers.common.MainViewController;
import sg.vallavio.views.controllers.program.ProgramItem;
import sg.vallavio.xapi.twitter.TwitterAPI;

/**
 * The activity is its own listener for audio status, Twitter events, service connection events and
 * child view events: audioState, TwitterAPI and service.registerListener are all given this, so
 * their callbacks land in the methods below.
 */
public abstract class RadioactiveActivity extends Activity implements RadioactiveAudioStatus.Listener, TwitterAPI.Listener, RadioactiveServiceConnection.Listener, IRadioactiveViewListener {

	/**
	 * Base URL for Adswizz zone lookups; getAdswizzInfo appends a station's first stream URL to it
	 * as is and issues a GET.
	 */
	public static final String ADSWIZZ_INFO_URL = "http://adzones.streamapp.example/configurations?url=";
	
    /**
     * MAX_CONFIG_DOWNLOAD_ATTEMPTS caps the config download retries. CONFIG_DL_MAX_DURATION is
     * 30000 * 3 + 500 = 90500 ms, the delay before fQuitIfTooLong fires.
     * CONFIG_RELOAD_DELAY_SECONDS is 300 s, the normal period between config reloads.
     * ADS_CONFIG_RELOAD_DELAY_SECONDS is 60 s, the starting period for ads config reloads. After a
     * failure both delays drop to 10 s.
     */
    public static final int
                MAX_CONFIG_DOWNLOAD_ATTEMPTS    = 3
           ,    CONFIG_DL_MAX_DURATION          = 30000 * MAX_CONFIG_DOWNLOAD_ATTEMPTS + 500

    		// Config will be reloaded with 10 sec in case no connection / no cached config file
           ,    CONFIG_RELOAD_DELAY_SECONDS     = 5 * 60

    		// Config will be reloaded with 10 sec in case no connection / no cached config file
           ,    ADS_CONFIG_RELOAD_DELAY_SECONDS = 60
           ;

    // =========== SOCIAL NETWORK SUPPORT ===========
    /** Type of Social Networks Handled By the App */
    public enum ShareAPI {
        /**
         * Selects the branch in Share__updateStatus: FACEBOOK posts through a feed dialog, and
         * TWITTER posts through an OAuth status update.
         */
        FACEBOOK,
        TWITTER
    }
    
    /** Twitter Library Instance */
    public TwitterAPI twitterAPI = null;
    /** Facebook Library Instance */
    public Facebook facebookAPI = null;
    /**
     * facebookAPI and facebookAPIAsync are created together in onCreate, and only when both the
     * Facebook app id and app URL are non-empty. Otherwise both stay null.
     */
    public AsyncFacebookRunner facebookAPIAsync = null;

    /**
     * Set by Share__updateStatus just before a Twitter post. Twitter__statusUpdated reads it to
     * report the shared artist and title.
     */
    public MusicMeta twitterSharedSong = null;
    
    // =========== ADS SUPPORT ===========
    public AdsManager adsManager = null;

    // =========== THEMES SUPPORT ===========
    public ThemesManager themesManager = null;

    // =========== MISC VARS ===========
    public static final String SESSION__SplashDisplayed = "X.Splash";

    // Prevents us from SHARING SAME STATUS TWICE
    public String lastFBSongShared = "";
    /**
     * When a post succeeds, lastSongShared is copied into the per-network field.
     * Share__updateStatus compares the new status text with that per-network field and refuses to
     * post the same text twice to one network.
     */
    public String lastTwitterSongShared = "";
    public String lastSongShared = "";
    /**
     * lastFavSong is set by doAddToFavorites and cleared by doDeleteFromFavorites when the same
     * song id is removed. lastSongVoted is set only after a vote request succeeds.
     */
    public String lastFavSong = "";
    public String lastSongVoted = "";

    // =========== RADIOACTIVE SPECIFIC ===========
    public static final String
                    kPrefs_APP          = "app"
    		  ,		kPrefs__version     = "version"
    		  ,		kPrefs_MinVersion   = "min-version"
    		  ,		kPrefs_LatestVersion= "latest-version";

    /**
     * Static, so it is shared by every instance. It is assigned from the default shared
     * preferences in onCreate, where it stores the last launched app version under
     * kPrefs__version.
     */
    public static SharedPreferences settings;

    /**
     * bReloadConfigFromCache mirrors the bFromCache flag of the latest onConfigLoaded call.
     * bFirstStart becomes true when the stored version is absent or differs from APP_VERSION.
     */
    public static boolean
    			bReloadConfigFromCache = false
           ,    bFirstStart            = false;


    /**
     * Static audio manager captured in onCreate.
     */
    public static AudioManager mAudioManager;

    /**
     * Remembers whether the app itself runs fullscreen, so a fullscreen video only restores the
     * non-fullscreen window flags when the app was not fullscreen to begin with.
     */
    boolean bAppFullScreen;

    // =========== COMMON SERVICE INTERFACE ===========
    public final Handler mHandler = new Handler();
    /**
     * Created in onCreate. Playback, downloads and analytics calls all go through it, so none of
     * them may run before onCreate.
     */
    public RadioactiveServiceConnection service = null;

    // =========== MAIN VIEW CONTROLLER ===========
    private RadioactiveViewController viewController = null;

    /**
     * Returns the controller last given to setViewController, or null if none was set.
     */
    public RadioactiveViewController getViewController() {
        return viewController;
    }

    /**
     * Holds the mirrored stream state and is built with this activity as its listener. The
     * RadioactiveService__ callbacks push service events into it.
     */
    public final RadioactiveAudioStatus audioState = new RadioactiveAudioStatus(this);

    /**
     * Set by quit(), and by onConfigLoaded when the installed version is below the config's
     * minimum. Once true, the forced-quit dialog, the critical-error dialog and further config
     * processing are skipped.
     */
    public boolean bQuit = false;

    // forced Quit if too long
    public final Runnable fQuitIfTooLong = new Runnable() {

        // Runs when the config has not arrived within CONFIG_DL_MAX_DURATION, or at once when
        // there is no network. willQuit removes any pending copy of this runnable, then a
        // non-cancelable dialog is shown whose OK button calls quit(). Nothing happens if a quit
        // is already under way.
        public void run() {
            if (!bQuit) {

            	willQuit();

                new AlertDialog.Builder(RadioactiveActivity.this)
                        .setTitle("Missing Network Connection")
                        .setMessage("The application will now exit. Please check your network connection and launch it again.")
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                quit();
                            }
                        })
                        .create().show();

                Log.w(RadioactiveApp.LOG_TAG, "Force Quit the App became unresponsive");
            }
        }
    };

    // The runnable call to reload the config
    public final Runnable runnable__loadConfig = new Runnable() {

        // Posted by onConfigLoaded after nextConfigReloadDelay seconds. The download result comes
        // back through RadioactiveService__onFileDownloadOperationCompleted, which calls
        // onConfigLoaded again, closing the reload loop.
        public void run() {
            service.doDownloadAndStoreToCache(RadioactiveApp.shared.getConfigUrl(), false);
        }
    };
    
    // The runnable call to reload the ads config
    public final Runnable runnable__loadAdsConfig = new Runnable() {

        // Ads config counterpart of runnable__loadConfig. Its result re-enters onAdsConfigLoaded,
        // which posts this runnable again.
        public void run() {
            service.doDownloadAndStoreToCache(RadioactiveApp.shared.getAdsConfigUrl(), false);
        }
    };

    protected final Runnable runnable__checkShowOnAir = new Runnable() {

        // Polls the program schedule and reposts itself on mHandler on every run, so once onCreate
        // starts it, it keeps running. The delay is 5 s when programs exist and the current show
        // is unchanged, 30 s when there are no programs, and 10 s right after switching to a new
        // show.
        public void run() {
        	RadioactivePrefs _sharedPrefs = RadioactivePrefs.shared();

        	int nextCheckDelay = 5000;

            ProgramItem newShow = null;

            if(!_sharedPrefs.availablePrograms.isEmpty()) {

            	ProgramItem currentShow = _sharedPrefs.curProgram;
            	
            	// The current time is taken in UTC and handed to each program's isPlaying check.
            	Calendar dateNow  = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

	            // The first program reporting isPlaying ends the search. If that program is the
	            // current show, newShow stays null, so nothing changes and the 5 s delay is kept.
	            for(ProgramItem o : _sharedPrefs.availablePrograms.values()) {
	
	            	if(o.isPlaying(dateNow)) {
	            		// Programs are compared by id, not by reference, so a reloaded copy of the
	            		// same show does not count as a change.
	            		if(currentShow == null || !currentShow.id.equals(o.id))
	            			newShow= o;
	            		break;
	            	}
	            }
            } else
            	nextCheckDelay = 30000;

            if(newShow != null) {
            	_sharedPrefs.curProgram = newShow;

            	// The preference is updated even when the main view does not exist yet; the view
            	// is notified only when present.
            	if(view_main != null)
            		view_main.onOnAirProgramUpdated(newShow);

            	nextCheckDelay = 10000;
            }
            mHandler.postDelayed(runnable__checkShowOnAir, nextCheckDelay);
        }
    };

    /**
     * bIsPaused is toggled by onPause and onResume, and bIsUserPresent by LockCheckReceiver.
     * Together with window visibility they decide whether playVideoAd and playSplashAd may start
     * an ad.
     */
    public boolean bIsPaused = false;
    public boolean bIsUserPresent = true;

    /**
     * Uid and player of the media currently played outside the streaming service. playVideoFile
     * and playAudioFile set them, and stopSpecialVideoPlayback and stopSpecialAudioPlayback clear
     * them.
     */
    public String
                  specialPlayingMedia__audioUID = null
          ,       specialPlayingMedia__videoUID = null;

    public VideoView specialPlayingMedia__videoPlayer = null;
    public MediaPlayer specialPlayingMedia__audioPlayer = null;

    /**
     * When true, stopping special audio also stops the special video, because the video is treated
     * as an audio source.
     */
    public boolean specialPlayingMedia__videoHasSound = true;
    /**
     * When true, regaining window focus restarts the special video. playVideoFile and
     * stopSpecialVideoPlayback reset it to false.
     */
    public boolean specialPlayingMedia__videoNeedFocus = false;
    
    /**
     * Last critical error reported by the service, stored before the error dialog is considered.
     */
    protected RadioactiveService.CriticalError criticalError = null;

    public MainViewController view_main = null;
    /**
     * view_appMessage is created by onConfigLoaded when the config carries a message id not seen
     * before, and cleared by View__closeChild. While it exists, showMainView shows it instead of
     * view_main.
     */
    public RadioactiveAppMessageViewController view_appMessage = null;

    /**
     * Dismissed and nulled once the config outcome is known or a blocking dialog replaces it.
     */
    public ProgressDialog loadingDialog = null;

    /**
     * videoView, videoViewContainer and splashAdView are looked up by resource name in onCreate,
     * after setContentView.
     */
    public VideoView videoView = null;
    public View videoViewContainer = null;
    
    public ImageView splashAdView = null;

    /**
     * Callback for vote and favorite actions. The constants tell info__songVoted which action
     * succeeded: 1 after a vote, 2 after adding a favorite, 3 after removing one.
     */
    public interface IVoteListener extends IRadioactiveViewListener {
    	public static final int
    			VOTE_TYPE = 1
		,		FAVORITE_TYPE = 2
		,		FAVORITE_REMOVE_TYPE = 3;

    	void info__songVoted(int voteType, String songId);
    }

    /**
     * Called from onCreate right after the application is initialised; the returned prefs are not
     * kept here.
     */
    protected abstract RadioactivePrefs initPrefs();
    protected abstract RadioactiveViewController initViewMain();

    /**
     * The order of steps matters. The application is initialised before initPrefs and before
     * RadioactiveApp.shared is used. setContentView runs before the findViewById lookups. The
     * service connection exists before ThemesManager.load receives it. The on-air poll and
     * location request come last, once the views exist.
     */
    public void onCreate(Bundle savedInstanceState, int ID_CONTENT_VIEW, boolean bIsFullScreen, String logTag ) {
    	
    	super.onCreate(savedInstanceState);

    	((RadioactiveApp)getApplicationContext()).Initialize(logTag);
    	
    	initPrefs();

        // Report The app launch externally
        Analytics.InitAndReportAppLaunch(this, RadioactiveApp.shared.app__getAnalyticsDelegates());
        
        Log.i(RadioactiveApp.LOG_TAG, "Launching App on : Manufacturer=" + android.os.Build.MANUFACTURER + " Model=" + android.os.Build.MODEL + " Product=" + android.os.Build.PRODUCT);

        RadioactiveApp app = RadioactiveApp.shared;
        // Twitter support needs all three values, API key, secret and callback URL, to be
        // non-empty. Otherwise twitterAPI stays null, which onNewIntent checks.
        if(!
                (
        	        StringUtils.IsNullOrEmpty(app.getTwitterAPIKey())
                ||  StringUtils.IsNullOrEmpty(app.getTwitterAPISecret())
                ||  StringUtils.IsNullOrEmpty(app.getTwitterCallbackUrl())
                )
           ) {
            twitterAPI = new TwitterAPI(
                                           app.getTwitterAPISecret()
                                       ,   app.getTwitterAPIKey()
                                       ,   app.getTwitterCallbackUrl()
                                       ,   this, this
                                       ,   mHandler
                                       );
        }

        if(!
                (
        	        StringUtils.IsNullOrEmpty(app.getFacebookAppId())
                ||  StringUtils.IsNullOrEmpty(app.getFacebookAppUrl())
                )
           ) {
            facebookAPI = new Facebook(app.getFacebookAppId());
            facebookAPIAsync = new AsyncFacebookRunner(facebookAPI);
        }

    	setContentView(ID_CONTENT_VIEW);
    	
    	this.bAppFullScreen = bIsFullScreen;
    	// Fullscreen flags are applied after setContentView and recorded in bAppFullScreen for
    	// later video playback.
    	if(this.bAppFullScreen)
    		setFullScreen();
    
        // Forwards the raw sensor angle to __onOrientationChanged. The listener is disabled in
        // onDestroy.
        orientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                        RadioactiveActivity.this.__onOrientationChanged(orientation);
            }
        };
        orientationEventListener.enable();
        
        this.settings = PreferenceManager.getDefaultSharedPreferences(this);
        
        this.adsManager = AdsManager.load();
        
        if (RadioactiveApp.APP_VERSION != null) {
            // The stored version is compared with APP_VERSION: an absent or different value makes
            // this a first start. When APP_VERSION is null the flag keeps its previous static
            // value.
            bFirstStart = !RadioactiveApp.APP_VERSION.equals(settings.getString(kPrefs__version, null));
        }
        if(bFirstStart) {
            // Saving the current version now means the next launch of the same version is not a
            // first start.
            settings.edit().putString(kPrefs__version, RadioactiveApp.APP_VERSION).commit();
        }

        mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

        // Replaces the process-wide default handler, so uncaught exceptions on any thread reach
        // RadioactiveUncaughtExceptionHandler.
        Thread.setDefaultUncaughtExceptionHandler(new RadioactiveUncaughtExceptionHandler(this));

        // Builds an Apache HTTP client whose https scheme on port 443 uses the shared SSL socket
        // factory with strict hostname verification, behind a single-connection manager.
        HostnameVerifier hostnameVerifier = org.apache.http.conn.ssl.SSLSocketFactory.STRICT_HOSTNAME_VERIFIER;

        DefaultHttpClient client = new DefaultHttpClient();

        SchemeRegistry registry = new SchemeRegistry();
        org.apache.http.conn.ssl.SSLSocketFactory socketFactory = org.apache.http.conn.ssl.SSLSocketFactory.getSocketFactory();
        socketFactory.setHostnameVerifier((X509HostnameVerifier) hostnameVerifier);
        registry.register(new Scheme("https", socketFactory, 443));
        SingleClientConnManager mgr = new SingleClientConnManager(client.getParams(), registry);
        DefaultHttpClient httpClient = new DefaultHttpClient(mgr, client.getParams());

        Log.i(RadioactiveApp.LOG_TAG, "Launch service");
        // Binding the service is asynchronous. Config loading starts only when
        // RadioactiveService__onServiceConnected is called through the listener registered next.
        service = new RadioactiveServiceConnection(this, mHandler);

        service.registerListener(this);
        
        // One receiver instance is registered three times, once per action, so it tracks screen
        // off, screen on and unlock into bIsUserPresent.
        LockCheckReceiver lockCheckReceiver = new LockCheckReceiver();
        
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        registerReceiver(lockCheckReceiver, filter);
        
        IntentFilter filter2 = new IntentFilter(Intent.ACTION_SCREEN_ON);
        registerReceiver(lockCheckReceiver, filter2);
         
        IntentFilter filter3 = new IntentFilter(Intent.ACTION_USER_PRESENT);
        registerReceiver(lockCheckReceiver, filter3);

        this.themesManager = ThemesManager.load(null, service);
        
        this.videoView = ((VideoView)findViewById(RadioactiveApp.shared.getViewIdForName("videoview")));
        // Touching the video ad opens its clickthrough. If onAdClicked accepts the ad, the video
        // is stopped under the uid "VideoView" (the class's simple name) and the touch is
        // consumed. stopVideoFile only stops the player when that uid matches
        // specialPlayingMedia__videoUID.
        videoView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				if(onAdClicked(RadioactivePrefs.shared().currentAdPlaying)) {

					stopVideoFile(videoView.getClass().getSimpleName());
	    			return true;
				}
	    		return false;
	    	}
		});
        this.videoViewContainer = findViewById(RadioactiveApp.shared.getViewIdForName("videoview_container"));

        this.splashAdView = ((ImageView)findViewById(RadioactiveApp.shared.getViewIdForName("splashAdView")));
        // Same click handling for the splash image. stopSplashAd runs the completion stored under
        // the uid "ImageView" and cancels its display timer.
        splashAdView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				if(onAdClicked(RadioactivePrefs.shared().currentAdPlaying)) {
					
					stopSplashAd(splashAdView.getClass().getSimpleName());
	    			return true;
				}
	    		return false;
	    	}
		});
        
        // The first schedule check runs synchronously; from then on the runnable reposts itself.
        runnable__checkShowOnAir.run();
        
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        locationListener = new DeviceLocationListener();
        // Location updates start here only if permission is already granted; otherwise a
        // permission request is issued.
        checkLocationPermission();
    }

    /**
     * Only initAudioFailed is handled. Unless a quit is already under way, it logs the localized
     * text and shows a non-cancelable dialog whose OK button quits the app.
     */
    public void RadioactiveService__onCriticalError(RadioactiveService.CriticalError error) {
        this.criticalError = error;

        switch(error) {
            case initAudioFailed:
                String s = RadioactiveApp.shared.getString("Audio__errCritical");

	                Log.e("Radioactive", s);
	
	                if(!bQuit) {
	                    new AlertDialog.Builder(RadioactiveActivity.this)
	                            .setTitle(themesManager.getText("Audio__errCriticalDlgTitle"))
	                            .setMessage(s + "The application will now exit. Please launch it again.")
	                            .setCancelable(false)
	                            .setPositiveButton(RadioactiveApp.shared.getString("Common__btn_ok"), new DialogInterface.OnClickListener() {
	                                public void onClick(DialogInterface dialog, int id) {
	                                    quit();
	                                }
	                            })
	                            .create().show();
	                }
                break;
        }
    }
	
    /**
     * Marks the activity paused, so new video and splash ads are refused, and stops cookie
     * syncing.
     */
    protected void onPause() {
        super.onPause();

        bIsPaused = true;
        CookieSyncManager.getInstance().stopSync();
    }

    /**
     * On each resume the activity's current intent is handed to onNewIntent. A Twitter callback
     * URI carried by that intent therefore reaches twitterAPI.onOAuthUpdated on every resume.
     */
    protected void onResume() {
        super.onResume();

        bIsPaused = false;
        CookieSyncManager.getInstance().startSync();

        Intent receivedIntent = getIntent();

        if(receivedIntent != null)
            onNewIntent(receivedIntent);
    }

    protected void onDestroy() {
    	super.onDestroy();
        
        // Reports time spent on the app and stops cookie sync and orientation sensing.
        Analytics.CloseAndReportTimeSpentOnApp();

        CookieSyncManager.getInstance().stopSync();
        
        orientationEventListener.disable();
    }

    /**
     * A callback stays registered until it returns true. Request codes with no registered callback
     * are ignored.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        OnActivityResultCallback callback = onActivityResultCallbacks.get(requestCode);

        if(callback != null && callback.onActivityResult(requestCode, resultCode, data))
            onActivityResultCallbacks.remove(requestCode);
    }
    
    /**
     * Keyed by request code; registering the same code again replaces the earlier callback.
     */
    HashMap<Integer, OnActivityResultCallback> onActivityResultCallbacks = new HashMap<Integer, OnActivityResultCallback>();

    /**
     * Returns an empty string when the package info cannot be found.
     */
    public String getApplicationVersionName() {
    	String versionName = "";
        try {
        	versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch(PackageManager.NameNotFoundException e) {
            Log.e(RadioactiveApp.LOG_TAG, e.getMessage());
        }
        return versionName;
    }
    
    /**
     * Returns 0 when the package info cannot be found.
     */
    public int getApplicationVersionCode() {
        int versionCode = 0;
        try {
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch(PackageManager.NameNotFoundException e) {
            Log.e(RadioactiveApp.LOG_TAG, e.getMessage());
        }
        return versionCode;
    }

    /**
     * Registered per request code through registerCallbackForActivityResult. Return true once the
     * result is consumed, so the callback is removed.
     */
    public static abstract class OnActivityResultCallback {
        protected abstract boolean onActivityResult(int requestCode, int resultCode, Intent data);
    }

    public void registerCallbackForActivityResult(int requestCode, OnActivityResultCallback callback) {
        onActivityResultCallbacks.put(requestCode, callback);
    }
	
	/**
	 * Hook run before any activity launch. Every startActivity variant overridden below calls it
	 * first, so a special video is stopped before the screen changes. Subclasses may extend it.
	 */
	protected void onStartActivity() {
		stopSpecialVideoPlayback();
	}
	
	/** Override the startActivity call to stop video playback */
	public void startActivity(Intent intent) {
		onStartActivity();
		super.startActivity(intent);
	}
	
	/** Override the startActivity call to stop video playback */
	public void startActivityForResult(Intent intent,int requestCode) {
		onStartActivity();
		super.startActivityForResult(intent, requestCode);
	}
	
	/** Override the startActivity call to stop video playback */
	public boolean startActivityIfNeeded(Intent intent, int requestCode) {
		onStartActivity();
		return super.startActivityIfNeeded(intent, requestCode);
	}
	
	/** Override the startActivity call to stop video playback */
	public void startActivityFromChild(Activity child, Intent intent, int requestCode) {
		onStartActivity();
	    super.startActivityFromChild(child, intent, requestCode);
	}

    /**
     * A null controller is ignored and the previous one is kept.
     */
    protected void setViewController(RadioactiveViewController mViewController) {
        if(mViewController != null) this.viewController = mViewController;
    }

    /**
     * Cancels the pending forced-quit timer so its dialog cannot appear during an orderly exit.
     */
    protected void willQuit() {
        mHandler.removeCallbacks(fQuitIfTooLong);
    }

    /**
     * Stops the stream, cancels the forced-quit timer, sets bQuit so pending dialogs and config
     * handlers stand down, closes the service connection, and then kills the process.
     */
    public void quit() {
        service.doStopPlayback();

        willQuit();

        // Prepare for exit
    	bQuit = true;

    	service.close();

        android.os.Process.killProcess(android.os.Process.myPid());
        finish();
    }

    public VideoView playVideoAd(String uid, VideoView view, Ad ad, boolean bHasSound, boolean bFullScreen, Runnable onVideoFinished) {
    	// Delegates with ignoreVisibility false, so the presence and visibility checks apply.
    	return playVideoAd(uid, view, ad, bHasSound, bFullScreen, onVideoFinished, false);
    }

    /**
     * An ad may play only if the user is present, the activity is not paused and the view's window
     * is visible. When controllers are stacked, the view must also belong to the top controller. A
     * refused ad, a null ad or a null view returns null without running onVideoFinished.
     */
    public VideoView playVideoAd(String uid, VideoView view, Ad ad, boolean bHasSound, boolean bFullScreen, Runnable onVideoFinished, boolean ignoreVisibility) {
    	boolean bCanPlay = true;
    	
    	if(!ignoreVisibility && view != null) {
    	
	    	// view_main must be set whenever these checks run, since its stack is read here.
	    	if(!bIsUserPresent || bIsPaused || view.getWindowVisibility() != View.VISIBLE) bCanPlay = false;
	    	else if(view_main.view_stackable.stack != null && !view_main.view_stackable.stack.isEmpty()
	    			&& view_main.view_stackable.getTopController().findViewById(view.getId()) == null)
	    		bCanPlay = false;
    	}
    	
    	if(ad == null || view == null || !bCanPlay) return null;

    	view.setVisibility(View.VISIBLE);

        // The ad is marked as played before playback is even attempted.
        ad.set_played();

    	return playVideoResource(uid, view, ad.file(), bHasSound, bFullScreen, onVideoFinished);
    }
    
    /**
     * Chooses the source. A missing file or null view runs the callback at once and returns null.
     * A bundled resource is copied out by playVideoAsset. A URL resource with an extension is
     * copied from its cached path to external storage as hashedUrl.extension and deleted when
     * playback ends. Any other resource plays straight from its file path.
     */
    public VideoView playVideoResource(String uid, VideoView view, ResourceFile res, boolean bHasSound, boolean bFullScreen, Runnable onVideoFinished) {
    	final File tempFile;

        if(!res.exists() || view == null) {
            if(onVideoFinished != null)
            	onVideoFinished.run();
            return null;
        }

        if(res.resourceId != null) {
            return playVideoAsset(uid, view, res.getVideoResourceId(this), res.fileExtension, bHasSound, bFullScreen, onVideoFinished);
        } else
        if(res.bFilePathIsUrl && res.fileExtension != null) {
            // Its a video from a customer media - need to make copy

            tempFile = new File(Environment.getExternalStorageDirectory(), res.getHashedUrl() + "." + res.fileExtension);
            // If the copy fails or the temp file is absent, the wrapped callback still runs: it
            // tries to delete the temp file and then calls the caller's callback, and null is
            // returned.
            boolean bSuccess = FileUtils.copyFile(new File(res.getFilePath()), tempFile);

            Runnable _onVideoFinished = new Runnable() {
                @Override
                public void run() {
                	try{ tempFile.delete(); } catch(Exception e) {}

                    if(onVideoFinished != null)
                    	onVideoFinished.run();
                }
            };

            if(bSuccess && tempFile.exists())
                return playVideoFile(uid, view, tempFile, bHasSound, bFullScreen, _onVideoFinished);
            else {
                _onVideoFinished.run();
                return null;
            }
        } else
			tempFile = new File(res.getFilePath());

        return playVideoFile(uid, view, tempFile, bHasSound, bFullScreen, onVideoFinished);
    }
    
    /**
     * Copies a raw resource into a uniquely named file on external storage, for example
     * temp-<millis>-<resId>.mp4, because the player is given a file URI. The file is deleted when
     * playback ends. A null view, or any IOException, runs the caller's callback directly and
     * returns null.
     */
    public VideoView playVideoAsset(String uid, VideoView view, int resId, String extension, boolean bHasSound, boolean bFullScreen, Runnable onVideoFinished) {
    	if(view == null) {
            if(onVideoFinished != null)
            	onVideoFinished.run();
            return null;
        }

    	final String fileName = "temp-" + System.currentTimeMillis() + "-" + resId + "." + extension;
    	final File videoFile = new File(Environment.getExternalStorageDirectory(), fileName);

        Runnable _onVideoFinished = new Runnable() {
            @Override
            public void run() {
                try{ videoFile.delete(); } catch(Exception e) { }

                if(onVideoFinished != null)
                	onVideoFinished.run();
            }
        };

        try {
			// createNewFile returns false when the name already exists. That is turned into an
			// IOException so it takes the same failure path.
			if(videoFile.createNewFile()) {

	             BufferedOutputStream bufEcrivain = new BufferedOutputStream(new FileOutputStream(videoFile));

	             BufferedInputStream VideoReader = new BufferedInputStream(getResources().openRawResource(resId));

	             // Copies in 32 KiB chunks until read returns 0 or -1.
	             byte[] buff = new byte[32 * 1024];
	             int len;
	             while ((len = VideoReader.read(buff)) > 0) {
	                 bufEcrivain.write(buff, 0, len);
	             }

	             bufEcrivain.flush();
	             bufEcrivain.close();

	             return playVideoFile(uid, view, videoFile, bHasSound, bFullScreen, _onVideoFinished);
			} else
				throw new IOException("Cannot create new file");
		} catch (IOException e) {
	        Log.e(RadioactiveApp.LOG_TAG, e.getMessage());

	        if(onVideoFinished != null) onVideoFinished.run();
	        return null;
		}
    }
    
    /**
     * Clears the force-not-fullscreen flag before setting fullscreen. setNotFullScreen does the
     * exact reverse, so the two can be toggled around a video.
     */
    public void setFullScreen() {
 	   getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
 	   getWindow().setFlags(
 	                                         WindowManager.LayoutParams.FLAG_FULLSCREEN, 
 	                                         WindowManager.LayoutParams.FLAG_FULLSCREEN);     	   
    }

    public void setNotFullScreen() {
      	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(
		WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, 
		WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    }

    /**
     * Stops the previous special video first, and any special audio when this video has sound. A
     * null view runs the callback and returns null. The completion runnable is shared by the
     * completion and error listeners and registered under uid, so stopVideoFile can end playback
     * early and still restore the window and notify the caller.
     */
    public VideoView playVideoFile(final String uid, final VideoView videoView, File videoFile, boolean bHasSound, final boolean bFullScreen, final Runnable onVideoFinished) {
        stopSpecialVideoPlayback();
        if(bHasSound)
            stopSpecialAudioPlayback();

    	if(videoView == null) {
            if(onVideoFinished != null)
            	onVideoFinished.run();
            return null;
        }

        if(bFullScreen) setFullScreen();

        videoView.setVisibility(View.VISIBLE);

        videoView.setVideoURI(Uri.fromFile(videoFile));

        final Runnable onCompletion = new Runnable() {
        	
            public void run() {

                // The uid is removed before stopSpecialVideoPlayback runs. That stop looks up the
                // same uid again, and finding nothing, it does not re-enter this runnable.
                onCompletionCallbacks.remove(uid);

                stopSpecialVideoPlayback();
                	
                // Leaves fullscreen only if this video forced it and the app is not fullscreen by
                // itself.
                if(bFullScreen && !bAppFullScreen)
            		setNotFullScreen();

                if(onVideoFinished != null)
                    onVideoFinished.run();
            }
        };

        onCompletionCallbacks.put(uid, onCompletion);

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                onCompletion.run();
            }
        });

        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                onCompletion.run();
                return false;
            }
        });

        // The stream is stopped only for videos with sound, so silent video ads play over the
        // radio.
        if(bHasSound && service.audioStatus.isPlaybackStarted())
            service.doStopPlayback();

        final VideoView view = videoView;

        Runnable fPlayVideo = new Runnable() {
            public void run() {
                view.start();
            	view.requestFocus();
        	}    	
        };
        
        fPlayVideo.run();
        
        // The player is recorded as the special video, which lets stopSpecialVideoPlayback and
        // Audio__onPlaybackStatusUpdated find it.
        specialPlayingMedia__videoUID = uid;
        specialPlayingMedia__videoPlayer = videoView;
        specialPlayingMedia__videoHasSound = bHasSound;
        specialPlayingMedia__videoNeedFocus = false;

        return videoView;
    }
    
    /**
     * When focus returns and a video was flagged as needing it, the video is started again and
     * refocused.
     */
    @Override
	public void onWindowFocusChanged(boolean hasFocus) {
	    if (hasFocus) {
	    	
	    	if(specialPlayingMedia__videoNeedFocus && specialPlayingMedia__videoPlayer != null) {
	    		specialPlayingMedia__videoPlayer.start();
            	specialPlayingMedia__videoPlayer.requestFocus();
	    	}
	    }
	}
    
    public ImageView playSplashAd(String uid, ImageView splashView, Ad splashAd, Runnable onAdFinished) {
		// Delegates with ignoreVisibility false, so the presence and visibility checks apply.
		return playSplashAd(uid, splashView, splashAd, onAdFinished, false);
    }
	
	/**
	 * Uses the same presence and visibility rules as playVideoAd. A refused play, a null ad or a
	 * missing file returns null without running onAdFinished. Otherwise the image is shown and
	 * onCompletion is posted after the ad duration, with the default used when the duration is 0
	 * or less. For example, a duration of 5 gives a post after 5000 ms. The shown view is
	 * returned.
	 */
	public ImageView playSplashAd(String uid, ImageView splashView, Ad splashAd, Runnable onAdFinished, boolean ignoreVisibility) {
		if(splashView == null) {
    		splashView = null;
    	} else {
	    	boolean bCanPlay = true;
	    	
	    	if(!ignoreVisibility) {
		    	if(!bIsUserPresent || bIsPaused || splashView.getWindowVisibility() != View.VISIBLE) bCanPlay = false;
		    	else if(view_main.view_stackable.stack != null && !view_main.view_stackable.stack.isEmpty()
		    			&& view_main.view_stackable.getTopController().findViewById(splashView.getId()) == null)
		    		bCanPlay = false;
	    	}
	    	
	    	if(splashAd == null || !splashAd.file().exists() || !bCanPlay) {
	    		splashView = null;
	    	} else {
	    		splashView.setVisibility(View.VISIBLE);
	    		Log.i(RadioactiveApp.LOG_TAG, "Show Ad");
	    		
	    		splashAd.set_played();
	    		
	    		Runnable onCompletion = new Runnable() {
		        	
		            public void run() {
		            	// Removes its own map entry so a later stopMediaFile for this uid finds
		            	// nothing to run.
		            	RadioactiveActivity.this.onCompletionCallbacks.remove(uid);

		                if(onAdFinished != null)
		                	onAdFinished.run();
		            }
		        };
		        
		        // The same runnable is stored in the map and posted on mHandler. That is what lets
		        // stopMediaFile both run it early and cancel the timed post.
		        onCompletionCallbacks.put(uid, onCompletion);
		        
		        ResourceFile file = splashAd.file();
		        if(file.resourceId != null) {
		            splashView.setImageResource(file.getImageResourceId(this));
		        } else {
		        	// When the cached drawable cannot be loaded, the view keeps its previous
		        	// image, but the timer still runs.
		        	Drawable dr = RadioactiveCacheManager.GetFileDrawable(file.getFilePath(), true);
		        	if(dr != null) splashView.setImageDrawable(dr);
		        }
		        
	        	int duration = splashAd.duration();
	        	if(duration <= 0) duration = Ad.DEFAULT_SPLASH_AD_DURATION_SECONDS;
	        	
	    		mHandler.postDelayed(onCompletion, duration * 1000);
	    	}
    	}
    	return splashView;
	}
    
    /**
     * One completion runnable per uid. Playing again under the same uid replaces the earlier
     * entry.
     */
    public HashMap<String, Runnable> onCompletionCallbacks = new HashMap<String, Runnable>();
    
    /**
     * Runs the stored completion, which removes itself from the map, and then cancels any delayed
     * post of it, such as a splash timer, so it cannot run a second time.
     */
    private void stopMediaFile(String uid) {

        Runnable onCompletion = onCompletionCallbacks.get(uid);
        if(onCompletion != null) onCompletion.run();

        mHandler.removeCallbacks(onCompletion);
    }
    
    public void stopSplashAd(String uid) {
    	stopMediaFile(uid);
    }

    /**
     * Stops a playing MediaPlayer. Exceptions, for example from a player in an invalid state, are
     * printed and swallowed.
     */
    private void _stopAudioMedia(MediaPlayer mediaPlayer) {

        try {
            if(mediaPlayer != null && mediaPlayer.isPlaying())
                mediaPlayer.stop();
        } catch(Exception e) {e.printStackTrace();}
    }
    
    /**
     * Completion callbacks run before the player is stopped, so cleanup and caller callbacks see
     * the end of playback first.
     */
    private void stopAudioMedia(String uid, MediaPlayer mediaPlayer) {

    	stopMediaFile(uid);
    	_stopAudioMedia(mediaPlayer);
    }

    /**
     * Video counterpart of _stopAudioMedia, likewise swallowing exceptions.
     */
    private void _stopVideoMedia(VideoView videoView) {
        try {
            if(videoView != null && videoView.isPlaying())
                videoView.stopPlayback();
        } catch(Exception e) {e.printStackTrace();}
    }
    
    public void stopVideoMedia(String uid, VideoView videoView) {

    	stopMediaFile(uid);
    	_stopVideoMedia(videoView);
    }

    /**
     * Besides stopping the player, this resets the focus flag and puts the requested orientation
     * back to the app default.
     */
    public void stopSpecialVideoPlayback() {
        if(specialPlayingMedia__videoPlayer != null) {

            stopVideoMedia(specialPlayingMedia__videoUID, specialPlayingMedia__videoPlayer);

            specialPlayingMedia__videoPlayer = null;
            specialPlayingMedia__videoUID = null;
            specialPlayingMedia__videoNeedFocus = false;
    		setRequestedOrientation(RadioactiveApp.shared.getDefaultOrientation());
        }
    }

    public void stopSpecialAudioPlayback() {
        // Special Audio Playback
        if(specialPlayingMedia__audioPlayer != null) {
            // The callback reached through stopAudioMedia calls stopSpecialAudioPlayback again.
            // The fields are still set at that point, so the player is stopped inside that nested
            // call, which finds no callback left for the uid. The outer call then clears the
            // fields.
            stopAudioMedia(specialPlayingMedia__audioUID, specialPlayingMedia__audioPlayer);

            specialPlayingMedia__audioPlayer = null;
            specialPlayingMedia__audioUID = null;
        }

        // Special Playback using VideoView
        if(specialPlayingMedia__videoHasSound)
            stopSpecialVideoPlayback();
    }
    
    /**
     * Marks the ad as played and plays its file through the copy-to-temp path.
     */
    public MediaPlayer playAudioAd(String uid, Ad ad, Runnable onAudioFinished) {
        ad.set_played();
    	return playAudioFile(uid, ad.file(), onAudioFinished);
    }
    

    /**
     * Builds a URL resource and asks playAudioFile to stream it directly, using asynchronous
     * preparation.
     */
    public MediaPlayer playAudioFileFromUrl(String uid, String fileUrl, Runnable onAudioFinished) {
        return playAudioFile(uid, new ResourceFile(fileUrl, true), true, onAudioFinished);
    }

    /**
     * Plays without streaming from the URL, so a URL resource is played from its copied cache
     * file.
     */
    public MediaPlayer playAudioFile(String uid, ResourceFile file, Runnable onAudioFinished) {
        return playAudioFile(uid, file, false, onAudioFinished);
    }

    /**
     * Handles three sources. A bundled resource comes from MediaPlayer.create already prepared, so
     * it starts at once. A URL with bUseFileUrl is streamed with prepareAsync and started in
     * onPrepared. Anything else is copied to external storage as hashedUrl.extension and prepared
     * synchronously. On any exception the uid is unregistered, the caller's callback runs, the
     * temp file is deleted and null is returned.
     */
    public MediaPlayer playAudioFile(final String uid, final ResourceFile file, boolean bUseFileUrl, final Runnable onAudioFinished) {
    	
    	stopSpecialAudioPlayback();
    	// The stream is stopped only when the service looks connected; the check at 987 stops it
    	// again if playback is marked as started.
    	if(service.bIsServiceSupposinglyConnected())
    		service.doStopPlayback();

    	MediaPlayer mediaPlayer;
    	File tempFile = null;

        boolean bPrepare = true, bPrepareAsync = false;
        try {
            if(file.resourceId != null) {
                mediaPlayer = MediaPlayer.create(this, file.getAudioResourceId(this));
                bPrepare = false;
            } else
            if(file.bFilePathIsUrl && bUseFileUrl) {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(file.filePath);
                bPrepareAsync = true;
            } else {
                tempFile = new File(Environment.getExternalStorageDirectory(), file.getHashedUrl() + "." + file.fileExtension);

                boolean bSuccess = FileUtils.copyFile(new File(file.getFilePath()), tempFile);

                // A failed copy runs the caller's callback and returns null before any player or
                // callback entry is created.
                if(!bSuccess || !tempFile.exists()) {
                    if(onAudioFinished != null)
                    	onAudioFinished.run();
                    return null;
                }

                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(tempFile.getAbsolutePath());
            }

            final File finalTempFile = tempFile;

            final Runnable onCompletion = new Runnable() {

                public void run() {
                	if(finalTempFile != null) finalTempFile.delete();
                	
                	// The uid is removed before stopSpecialAudioPlayback, so that call cannot find
                	// and re-run this runnable.
                	onCompletionCallbacks.remove(uid);

                    stopSpecialAudioPlayback();

                    if(onAudioFinished != null)
                    	onAudioFinished.run();
                }
            };

            onCompletionCallbacks.put(uid, onCompletion);

            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                @Override
                public boolean onError(MediaPlayer p_mp, int what, int extra) {
                    onCompletion.run();
                    return false;
                }
            });

            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer p_mp) {
                    onCompletion.run();
                }
            });

            if(service.audioStatus.isPlaybackStarted())
                service.doStopPlayback();

            if(bPrepare) {
                final MediaPlayer player = mediaPlayer;

                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // Start waits for preparation; for a streamed URL this happens on a later
                        // callback.
                        player.start();
                    }
                });

                if(bPrepareAsync)
                    mediaPlayer.prepareAsync();
                else
                    mediaPlayer.prepare();
            } else
                mediaPlayer.start();

            // Recorded only after start succeeded, so a failing player is never registered as the
            // special audio.
            specialPlayingMedia__audioUID = uid;
            specialPlayingMedia__audioPlayer = mediaPlayer;

        } catch(Exception e) {
            e.printStackTrace();

            onCompletionCallbacks.remove(uid);

            if(onAudioFinished != null)
            	onAudioFinished.run();

            if(tempFile != null)
            	tempFile.delete();

            mediaPlayer = null;
        }

    	return mediaPlayer;
    }
    
    /**
     * If uid names the current special video, the player is stopped as well. Otherwise only the
     * completion stored for uid runs, which covers splash ads and finished players. uid must not
     * be null.
     */
    public void stopVideoFile(String uid) {
    	if(uid.equals(specialPlayingMedia__videoUID))
    		stopVideoMedia(uid, specialPlayingMedia__videoPlayer);
	    else
	    	stopMediaFile(uid);
    }

    
    /**
     * Audio counterpart of stopVideoFile, with the same split between the current player and other
     * uids. uid must not be null.
     */
    public void stopAudioFile(String uid) {
    	if(uid.equals(specialPlayingMedia__audioUID))
    		stopAudioMedia(uid, specialPlayingMedia__audioPlayer);
	    else
	    	stopMediaFile(uid);
    }
    
    /**
     * Asks the service to download and cache every URL returned by allURLs(true); each completes
     * asynchronously through the download callback.
     */
    private void __downloadAds() {
    	Set<String> adsUrls = adsManager.allURLs(true);
    	for(String url : adsUrls) {

            if(Ad.DEBUG) Log.d("AdsManager","Downloading Ad:" + url);

	    	service.doDownloadAndStoreToCache(url, true);
    	}
    }

    /**
     * Cached configs were already applied, so only a fresh download updates the ads manager. Ad
     * sources are requested in both cases.
     */
    public void updateAdsManagerFromConfig(Document doc, boolean bFromCache) {
    	if(!bFromCache)
    		adsManager.updateFromConfig(doc);
    	
    	// Download the sources
    	__downloadAds();
    }
    
    /**
     * The JSON config first passes through the parser the app selects for ads before reaching the
     * ads manager.
     */
    public void updateAdsManagerFromConfig(JSONObject doc, boolean bFromCache) {
    	if(!bFromCache)
    		adsManager.updateFromConfig( (JSONObject) ParserFactory.getParser(RadioactiveApp.shared.getAdConfigParser(), doc , null).parse());

    	// Download the sources
    	__downloadAds();
    }

    /**
     * Themes are updated only from a freshly downloaded config, never from the cached copy.
     */
    public void updateThemesManagerFromConfig(JSONObject config, boolean bFromCache, RadioactiveServiceConnection _serviceConnection) {
     	if(!bFromCache)
    		themesManager.updateFromConfig(config, _serviceConnection);
    }
    
    /**
     * Returns false for a null ad or an empty clickthrough. When the part after &link= starts with
     * tel, sms or mailto, that decoded link is launched and the full clickthrough is pinged, so
     * the click is still counted. Any other link opens the full clickthrough URL. When &link= is
     * absent, indexOf gives -1 and the link is read from offset 5 of the URL.
     */
    public boolean onAdClicked(Ad ad) {
    	boolean clicked = false;
    	
    	if(ad != null) {

	    	String clickthru = StringUtils.NullIfEmpty(ad.clickthruUrl());
	    	if(clickthru != null) {
	    		int index = clickthru.indexOf("&link=");
	    		String link = clickthru.substring(index + "&link=".length());
	    		if(link.startsWith("tel") || link.startsWith("sms") || link.startsWith("mailto")) {
	    			IntentSupport.launchSpecialActivityFromUrl(Uri.decode(link), this);
	    			HttpUtils.PINGUrl(clickthru);
	    		} else {
	    			IntentSupport.launchActivityFromUrl(clickthru, this);
	    		}
	    		clicked = true;
	    	}	    	
    	}
    	return clicked;
    }


    /**
     * Starts at 0, which equals neither the portrait nor the landscape constant, so the first
     * sensor reading always triggers onDeviceOrientationChanged.
     */
    public int lastOrientation = 0;

    OrientationEventListener orientationEventListener;

    /**
     * Angles from 70 to 110 and from 250 to 290 inclusive count as landscape, and every other
     * value as portrait, including -1 when the device lies flat. For example, 95 gives landscape
     * and 45 or 180 give portrait. Only a change from lastOrientation is reported.
     */
    void __onOrientationChanged(int orientation)  {
        int newOrientation;
        
        onDeviceOrientationAngleChanged(orientation);
        
        if(orientation >= 250 && orientation <= 290
            || orientation >= 70 && orientation <= 110
            ) {
            newOrientation = Configuration.ORIENTATION_LANDSCAPE;
        } else {
            newOrientation = Configuration.ORIENTATION_PORTRAIT;
        }
        
        if(newOrientation != lastOrientation) {
            lastOrientation = newOrientation;
            
            onDeviceOrientationChanged(newOrientation);
        }
    }

    /**
     * While no media is playing, the app default orientation is requested whatever the device
     * reports. Rotation follows the device only during media playback.
     */
    public void onDeviceOrientationChanged(int _orientation) {
        int orientation = _orientation;
    	if(!RadioactivePrefs.shared().bIsMediaPlaying)
    		orientation = RadioactiveApp.shared.getDefaultOrientation();
    	
    	setRequestedOrientation(getValueForRequestedOrientation(orientation));
    }
    
    /**
     * Empty hook that receives every raw angle before classification.
     */
    public void onDeviceOrientationAngleChanged(int angle) {
    }
    
    /**
     * Maps a Configuration orientation to a requested screen orientation. Unknown values fall into
     * the portrait case. On Gingerbread and later the sensor variants are used, so the upside-down
     * orientation is allowed too.
     */
    public static int getValueForRequestedOrientation(int device_orientation) {
    	int requestedOrientation;
    	
        switch(device_orientation) {
            default:
            case Configuration.ORIENTATION_PORTRAIT: 
            	requestedOrientation = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            	break;
            	
            case Configuration.ORIENTATION_LANDSCAPE:
            	requestedOrientation = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            	break;
        }
        return requestedOrientation;
    }

    
    /**
     * While media is playing the main and message views are left alone. The loading label is
     * hidden in every case.
     */
    protected void showMainView() {
    	if(!RadioactivePrefs.shared().bIsMediaPlaying) {
    		if(view_appMessage != null) {
	            view_main.setVisibility(View.GONE);
	            view_appMessage.setVisibility(View.VISIBLE);
            } else
            	view_main.setVisibility(View.VISIBLE);
    	}

        findViewById(RadioactiveApp.shared.getViewIdForName("main__lbl_loading")).setVisibility(View.GONE);
    }
    
    /// The current pause before doing next config reload
    private int nextConfigReloadDelay = CONFIG_RELOAD_DELAY_SECONDS;
    /**
     * Current reload delays in seconds. They start at 300 and 60 and are adjusted after each load
     * attempt.
     */
    private int nextAdsConfigReloadDelay = ADS_CONFIG_RELOAD_DELAY_SECONDS;

    /// How much download attempted have been done
    private int downloadConfigAttempts = 0;
    
    /**
     * Reads the cached ads config and applies it. On failure the finally block sets the next
     * reload to 10 s, whatever the catch computed. On success the delay keeps its current value:
     * 60 s until the first failure, 10 s after it.
     */
    protected void onAdsConfigLoaded() {
    	// Cancels any queued reload so that only one ads reload is ever pending.
    	mHandler.removeCallbacks(runnable__loadAdsConfig);

        String configFileName = RadioactiveCacheManager.GetAbsoluteFilenameFromUrl(RadioactiveApp.shared.getAdsConfigUrl());

        File config = new File(configFileName);

        boolean bAdsConfigLoaded = false;
        try {
            JSONObject adsConfig;
            try {

	            adsConfig = new JSONObject(FileUtils.toString(config));

	            updateAdsManagerFromConfig(adsConfig, false);
	            
	            bAdsConfigLoaded = true;
            } catch(Exception e) {
                e.printStackTrace();

                if(nextAdsConfigReloadDelay == ADS_CONFIG_RELOAD_DELAY_SECONDS)
                	nextAdsConfigReloadDelay = 10;
                else{
                	nextAdsConfigReloadDelay += 10;
                	if(nextAdsConfigReloadDelay > ADS_CONFIG_RELOAD_DELAY_SECONDS)
                		nextAdsConfigReloadDelay = ADS_CONFIG_RELOAD_DELAY_SECONDS;
                }
            }

        } finally {

            if(!bAdsConfigLoaded)
                nextAdsConfigReloadDelay = 10;

            mHandler.postDelayed(runnable__loadAdsConfig,nextAdsConfigReloadDelay * 1000);
        }
    }


    /**
     * Applies the cached config file. It checks the version limits, shows any new app message,
     * updates ads, themes, the main view and Adswizz info, and then always (unless quitting)
     * schedules the next reload. Parsing failures delete the file and shorten the reload delay.
     */
    protected void onConfigLoaded(boolean bFromCache) {
        if (!bQuit) {
            mHandler.removeCallbacks(runnable__loadConfig);
    
            // Recorded for others before any parsing, so it reflects this call even if parsing
            // fails.
            bReloadConfigFromCache = bFromCache;

            String configFileName = RadioactiveCacheManager.GetAbsoluteFilenameFromUrl(RadioactiveApp.shared.getConfigUrl());

            // In mock mode the cached file is overwritten with the bundled mock config before it
            // is read.
            if (RadioactiveApp.shared.useMockConfig()) replaceWithMockConfig(configFileName);

            File config = new File(configFileName);
    
            boolean bConfigLoaded = false;
    
            try {
                try {
    
                    JSONObject config_json = new JSONObject(FileUtils.toString(config));

                    RadioactivePrefs.shared().config = config_json;

                    JSONObject appDesc;

                    if((appDesc = config_json.optJSONObject(kPrefs_APP)) != null)  {

                        String
                                    currentVersion  = StringUtils.EmptyIfNull(RadioactiveApp.APP_VERSION)
                                ,   latestVersion   = StringUtils.NullIfEmpty(appDesc.optString(kPrefs_LatestVersion))
                                ,   prefs_latestVersion = StringUtils.NullIfEmpty(RadioactivePrefs.shared().getPrefsString(kPrefs_LatestVersion, null))
                                ,   minVersion      = appDesc.optString(kPrefs_MinVersion);

                        String messageText = null;

                        Log.i(RadioactiveApp.LOG_TAG, "App Versions : current=" + currentVersion + " latest=" + latestVersion + " min=" + minVersion);
                        if(!StringUtils.IsNullOrEmpty(minVersion))
                        {
                            // Not compatible / or need to reset
                            int res = RadioactiveApp.compareVersions(currentVersion, minVersion);
                            // A negative comparison of the current version with min-version sets
                            // bQuit and selects the incompatibility message, which stops all later
                            // processing.
                            if(res < 0) {
                                bQuit = true;

                                messageText = themesManager.getText("XApp__versionIncompatible");
                            }
                        }
                        // The latest version is always stored. The update notice appears only when
                        // the latest value differs from the stored one and the current version
                        // compares lower. For example, with stored 2.0, config 2.1 and current 2.0
                        // it shows once; the next load finds 2.1 stored and stays silent.
                        if(!bQuit && latestVersion != null) {
                        	RadioactivePrefs.shared().setPrefsString(kPrefs_LatestVersion, latestVersion);

                            if((prefs_latestVersion == null || !latestVersion.equals(prefs_latestVersion)) && RadioactiveApp.compareVersions(currentVersion, latestVersion) < 0) {
                                    messageText = themesManager.getText("XApp__versionUpdated");
                            }
                        }

                        // Either message cancels the forced-quit timer and replaces the loading
                        // dialog. Its OK button quits only when bQuit is set, so the update notice
                        // is informational.
                        if(messageText != null) {
                            mHandler.removeCallbacks(fQuitIfTooLong);

                            if(loadingDialog != null) {
                                loadingDialog.dismiss();
                                loadingDialog = null;
                            }

                            new AlertDialog.Builder(this)
                                    .setTitle(getTitle())
                                    .setMessage(messageText)
                                    .setCancelable(false)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            if(bQuit) quit();
                                        }
                                    })
                                    .create().show();

                            Log.w(RadioactiveApp.LOG_TAG, messageText);

                            // Returning here still runs the finally block, but bQuit makes it skip
                            // rescheduling.
                            if(bQuit) return;
                        }

                        // A message needs both an id and a text, and is shown once per id: the id
                        // is saved before the controller is built.
                        JSONObject message = appDesc.optJSONObject("message");
                        if(message != null) {
                            String   msgId = message.optString("id")
                                    ,   title = message.optString("title")
                                    ,   text = message.optString("text")
                                    ;

                            if(!StringUtils.IsNullOrEmpty(msgId)  && !StringUtils.IsNullOrEmpty(text)) {
                                String lastId = RadioactivePrefs.shared().lastAppMessageId();
                                if(!msgId.equals(lastId)) {
                                    RadioactivePrefs.shared().set_lastAppMessageId(msgId);

                                    Drawable icon = RadioactiveApp.shared.getDrawableForName("common__icon");

                                    view_appMessage = new RadioactiveAppMessageViewController(
                                            this,
                                            findViewById(RadioactiveApp.shared.getViewIdForName("main__view_message")),
                                            RadioactiveApp.shared.getViewIdForName("lbl_title"),
                                            RadioactiveApp.shared.getViewIdForName("lbl_message"),
                                            RadioactiveApp.shared.getViewIdForName("btn_close"),
                                            RadioactiveApp.shared.getViewIdForName("img"), icon,
                                            this,
                                            title, text);
                                }
                            }
                        }
                    }

                    if(RadioactivePrefs.shared().getAdsFromAppConfig())
                    	updateAdsManagerFromConfig(config_json, bFromCache);

                    updateThemesManagerFromConfig(config_json, bFromCache, service);

                    //  parse the last available theme in order to show the data
                    MusicStation defaultStation = RadioactivePrefs.shared().loadLastPlayedMusicStationFromPrefs();
                    if(defaultStation != null)
    		            themesManager.setCurrentThemesWithJSON(defaultStation.theme);

                    // Show the info
                    view_main.onConfigUpdated(config_json, bFromCache);

                    //Adswizz Proxy Initialization
                    for(MusicStation station : RadioactivePrefs.shared().availableStations.values()){
                        // Stations without stored Adswizz info are fetched now. For stations that
                        // have it, one redownload scheduler is created, and started only if not
                        // already started and no redownload has finished.
                        if(station != null) {
                            Adswizz stationAdsWizzInfo = getAdswizzInfoFromPrefs(station.id);
                            if(stationAdsWizzInfo == null) {
                                //AdsWizz info is not stored yet - fetch the ad zones online
                                storeAdswizzInfoToPrefs(station);
                            }else{
                                //Start scheduler
                                if(!doneRedownload && adswizzInfoScheduler == null){
                                    adswizzInfoScheduler = new RedownloadAdswizzInfoScheduler();
                                    if(!schedulerStarted){
                                        adswizzInfoScheduler.startRedownloadAdswizzInfoScheduler();
                                    }
                                }
                            }
                        }
                    }

                    // A successful parse restores the normal 300 s reload period.
                    nextConfigReloadDelay = CONFIG_RELOAD_DELAY_SECONDS;
    
                    bConfigLoaded = true;

                    RadioactivePrefs.shared().bHasValidConfig = true;
    
                } catch (Exception e) {
                    // The cached file is deleted so the next attempt downloads it again. The delay
                    // backs off from 10 s in steps of 10: 10, 20, 30 and so on. Once it reaches
                    // 300, the next failure starts again at 10.
                    config.delete();
    
                    e.printStackTrace();
    
                    if (nextConfigReloadDelay == CONFIG_RELOAD_DELAY_SECONDS)
                        nextConfigReloadDelay = 10;
                    else {
                        nextConfigReloadDelay += 10;
                        if (nextConfigReloadDelay > CONFIG_RELOAD_DELAY_SECONDS)
                            nextConfigReloadDelay = CONFIG_RELOAD_DELAY_SECONDS;
                    }
                }
    
            } finally {
                // The finally block settles the outcome unless quitting. With no stations, the
                // config is deleted, and after a fresh download an error dialog is shown whose
                // close button finishes the activity. A successful load reveals the main view.
                // Other failures delete a downloaded file. The next reload is scheduled in every
                // case.
                if (!bQuit) {
                    if (RadioactivePrefs.shared().availableStations.isEmpty()) {
                        config.delete();  // Something wrong config file
                        
                        if (!bFromCache) {
                            mHandler.removeCallbacks(fQuitIfTooLong);
    
                            if (loadingDialog != null) {
                                loadingDialog.dismiss();
                                loadingDialog = null;
                            }
    
                            new AlertDialog.Builder(RadioactiveActivity.this)
                                    .setMessage(RadioactiveApp.shared.getString("App__errTestingConnection"))
                                    .setCancelable(false)
                                    .setPositiveButton(RadioactiveApp.shared.getString("Common__btn_close"), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                            finish();
                                        }
                                    })
                                    .create().show();
                        }
    
                    } else if (bConfigLoaded) {
    
                        mHandler.removeCallbacks(fQuitIfTooLong);
    
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                        }
    
                        showMainView();

                        // A cached load triggers a fresh download after 10 s; a network load
                        // clears the first-download flag.
                        if(!bFromCache)
                            RadioactivePrefs.shared().bFirstConfigDownload = false;
                        else
                            nextConfigReloadDelay = 10;
    
                    } else {
                        // Cannot load config and something wrong with it - removing config file
                        if (!bFromCache)
                            config.delete();
    
                        if(view_appMessage != null)
                            showMainView();
                    }
    
                    // Reposting keeps the reload loop running even after failures;
                    // runnable__loadConfig downloads again and the result re-enters this method.
                    mHandler.postDelayed(runnable__loadConfig,nextConfigReloadDelay * 1000);
    
                } // end of: if(!bQuit) code
            }
        }  // end_of; if(!bQuit) code
    }

    /** Use it to override the default config for the mock one */
    private void replaceWithMockConfig(String configFileName) {
        // Copies the bundled mockConfig.json asset over the cache file in 256-byte chunks. Each
        // chunk is decoded with the default charset. Errors are logged, and both streams are
        // closed in the finally block.
        InputStream is = null;
        FileWriter writer = null;
        try {
            is = getAssets().open("mockConfig.json");
            writer = new FileWriter(new File(configFileName));

            byte[] buf = new byte[256];
            int count;
            while ((count = is.read(buf)) != -1) writer.write(new String(buf, 0, count).toCharArray());
        } catch (IOException e) {
            Log.e("Mock Config", e.getMessage());
        } finally {
            if (writer != null) {
                try {
                    writer.flush();
                    writer.close();
                }
                catch (IOException e) { Log.e("Mock Config", e.getMessage()); }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) { Log.e("Mock Config", e.getMessage()); }
            }
        }
    }


    /**
     * Mirrors the service's playback state into audioState. If the stream plays while the app is
     * playing its own media, the stream is stopped. With network, a cached config is applied at
     * once, otherwise a download is requested; the ads config is fetched separately unless it
     * comes from the app config; and the forced-quit timer is armed while no valid config and no
     * media are present. Without network, the quit dialog appears at once.
     */
    public void RadioactiveService__onServiceConnected(boolean bIsPlaying, MusicStation currentMusicStation, MusicMeta currentMusicMeta) {
        Log.i(RadioactiveApp.LOG_TAG, "Service is ready - init complete");

        audioState.setPlaybackStarted(bIsPlaying);
        audioState.setCurrentMeta(currentMusicMeta);
        audioState.setCurrentStation(currentMusicStation);

        audioState.setStringAudioStatus(0, null);
        audioState.setBufferStatus(0);

        // Update the station information from service
        RadioactivePrefs prefs = RadioactivePrefs.shared();

        prefs.defaultStation = currentMusicStation;


        if(bIsPlaying && prefs.bIsMediaPlaying) {
        	service.doStopPlayback();
        }

        RadioactiveApp app = RadioactiveApp.shared;

        if (app.isNetworkAvailable()) {

            final String
                        configUrl       = app.getConfigUrl()
                    ,       configFileName  = RadioactiveCacheManager.GetAbsoluteFilenameFromUrl(configUrl)
                ;

	        File config = new File(configFileName);

            if(config.exists())
            	onConfigLoaded(true);
	        else
	            service.doDownloadAndStoreToCache(configUrl, false);

            if(! RadioactivePrefs.shared().getAdsFromAppConfig()) {
            	final String adsConfigUrl = app.getAdsConfigUrl();

            	service.doDownloadAndStoreToCache(adsConfigUrl, false);
            }

            if(!RadioactivePrefs.shared().bHasValidConfig && !RadioactivePrefs.shared().bIsMediaPlaying)
                mHandler.postDelayed(fQuitIfTooLong, CONFIG_DL_MAX_DURATION);
        } else {
            fQuitIfTooLong.run();
        }
    }

    /**
     * Resets the mirrored playback, status text and buffer state.
     */
    public void RadioactiveService__onServiceDisconnected() {
        Log.e(RadioactiveApp.LOG_TAG, "Service disconnected, dying now");

        audioState.setPlaybackStarted(false);
        audioState.setStringAudioStatus(0, null);
        audioState.setBufferStatus(0);

        if(criticalError != null) {
        }
    }

    /**
     * Mirrors the start into audioState and resets the buffer level for the new stream.
     */
    public void RadioactiveService__onStartPlayback(MusicStation musicStation) {
        audioState.setPlaybackStarted(true);
        audioState.setCurrentStation(musicStation);
        audioState.setBufferStatus(0);
    }

    public void RadioactiveService__onStopPlayback() {
        audioState.setPlaybackStarted(false);
        audioState.setBufferStatus(0);
    }

    /**
     * These three no-op hooks can be overridden by subclasses.
     */
    public void RadioactiveService__onAudioStreamStart(boolean isCurrentInstance, MusicStation musicStation) {}
    public void RadioactiveService__onAudioStreamStop(boolean isCurrentInstance, MusicStation musicStation, int streamDurationSeconds) {}
    public void RadioactiveService__onAdsWizzAdAvailable(AdswizzParserResult adswizzParserResult) {}

    public void RadioactiveService__onStationChanged(MusicStation musicStation) {
        audioState.setCurrentStation(musicStation);
    }

    public void RadioactiveService__onMusicMetaUpdate(MusicMeta musicMeta) {
        audioState.setCurrentMeta(musicMeta);
    }

    public void RadioactiveService__onMusicStatusUpdate(int status, String param) {
        audioState.setStringAudioStatus(status, param);
    }

    public void RadioactiveService__onMusicBufferStatusUpdate(int bufferStatus) {
        audioState.setBufferStatus(bufferStatus);
    }

    /**
     * Download completions for every URL arrive here, including ad media, which match neither
     * config URL. A failed config download is retried up to MAX_CONFIG_DOWNLOAD_ATTEMPTS times,
     * and the counter reaches 3 after the third retry. When that last retry also fails, nothing
     * here schedules another request. A failed ads config download schedules no reload.
     */
    public void RadioactiveService__onFileDownloadOperationCompleted(final String fileUrl, boolean bCompletedWithError) {
        if(fileUrl.equals(RadioactiveApp.shared.getConfigUrl())) {
            Log.i(RadioactiveApp.LOG_TAG, "App config updated - error ? " + bCompletedWithError + ", download attempts = " + downloadConfigAttempts);
            if(!bCompletedWithError) {

                downloadConfigAttempts = 0;
                onConfigLoaded(false);
            } else {
                if(downloadConfigAttempts < MAX_CONFIG_DOWNLOAD_ATTEMPTS) {
                    service.doDownloadAndStoreToCache(RadioactiveApp.shared.getConfigUrl(), false);
                    ++downloadConfigAttempts;
                }
            }
        } else if (fileUrl.equals(RadioactiveApp.shared.getAdsConfigUrl())){
            Log.i(RadioactiveApp.LOG_TAG, "Ads config updated - error ? " + bCompletedWithError);
            if(!bCompletedWithError) {
            	onAdsConfigLoaded();
            }
        }
    }

    
	public void onConfigurationChanged(Configuration newConfig) {
	  super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * The first menu item is treated as the quit item and gets the themed quit icon.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(RadioactiveApp.shared.getMenuIdForName("main_menu"), menu);
	    
	    menu.getItem(0).setIcon(themesManager.getImageDrawable("menu__main_quit"));
	    
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		
		// The quit item is matched by a view id looked up by name; it stops the stream before
		// quitting.
		if(item.getItemId() == RadioactiveApp.shared.getViewIdForName("quit")) {
			
			service.doStopPlayback();
			
			quit();
			
	    	handled = true;
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	    return true;
	}
	
	/**
	 * Asks the closing child to stop its media. When the child is the app message, it is hidden,
	 * deflated and dropped, and the main view is shown again.
	 */
	@Override
	public void View__closeChild(RadioactiveViewController child) {
		child.stopSpecialMediaPlaybackIfNeeded();
		
		if(child == view_appMessage) {
        	view_appMessage.setVisibility(View.GONE);
        	view_appMessage.deflate();
        	view_appMessage = null;
        	
        	showMainView();
        }
	}

	@Override
	public void View__viewClicked(RadioactiveViewController controller, View v) {}

	@Override
	public void Audio__onBufferStatusUpdated(int percentage) {}

	@Override
	public void Audio__onMetaUpdated(MusicMeta newSong) {}

	@Override
	public void Audio__onMusicStationUpdated(MusicStation newStation) {}
	
	/**
	 * When the stream starts, a running special video wins and the stream is stopped again.
	 * Without a video, the stream wins and special audio is stopped.
	 */
	@Override
	public void Audio__onPlaybackStatusUpdated(boolean bPlaybackStarted) {
		
		if(bPlaybackStarted) {
			if(this.specialPlayingMedia__videoPlayer != null)
	    		service.doStopPlayback();
	    	else
	    		stopSpecialAudioPlayback();
		}
	}

	@Override
	public void Audio__onStringStatusUpdated(int statusTypeId, String text) {}

    /**
     * Only a URI starting with the Twitter callback URL is forwarded, and only when Twitter is
     * configured.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Uri uri = intent.getData();

        // Without Twitter configured there is no client and no callback to match.
        if(twitterAPI != null && uri != null && uri.toString().startsWith(RadioactiveApp.shared.getTwitterCallbackUrl()))
            twitterAPI.onOAuthUpdated(uri);
    }
	
	/**
	 * Reports a view opening to analytics, but only for a non-null id and a service that looks
	 * connected.
	 */
	public void showView(String viewId) {
		if(viewId != null) {
			if(service.bIsServiceSupposinglyConnected())
				service.Analytics__ReportViewOpened(viewId);  
		}
	}
	
	
	/**
	 * Only the first, non-repeated press of Back or Home counts. A press more than 3000 ms after
	 * the last one shows the confirmation toast and records its time, and a press within 3000 ms
	 * quits. For example, a press at t then another at t + 2000 quits, while a second press at t +
	 * 4000 only shows the toast again. Holding Menu until the 15th repeat shows the version name
	 * and code.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean handled;
    	
		if((keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME)
        && event.getRepeatCount() == 0) {
			
			if(lastBackPressTime < System.currentTimeMillis() - PRESS_BACK_TIME) {
				confirmExitToast = Toast.makeText(RadioactiveActivity.this, RadioactiveApp.shared.getString("App__backExitConfirmation"), PRESS_BACK_TIME);
				confirmExitToast.show();
				
				lastBackPressTime = System.currentTimeMillis();
			} else {
				if(confirmExitToast != null) confirmExitToast.cancel();
				quit();
			}
    		handled = true;
    	} else {
	    	if(keyCode == KeyEvent.KEYCODE_MENU
	           && event.getRepeatCount() == 15
                )
	    	{
	    	    Toast.makeText(RadioactiveActivity.this, "Version:"+getApplicationVersionName() + " Code:" + getApplicationVersionCode(), Toast.LENGTH_LONG).show();
	    	}
	        handled = super.onKeyDown(keyCode, event);
    	}
    	return handled;
    }

    /**
     * Shows a modal progress dialog and sends the vote URL as a GET in an AsyncTask; success means
     * the response is valid. On success both vote buttons are disabled, a toast is shown, the vote
     * is reported as vote+ for rating 1 or vote- otherwise, lastSongVoted is set and the listener
     * gets VOTE_TYPE. On failure a dialog is shown.
     */
    public void doRating(final MusicStation station, final MusicMeta meta, int rating, final int btn_voteUpId, final int btn_voteDownId, final IVoteListener _listener) {
        ProgressDialog progressDialog = ProgressDialog.show(RadioactiveActivity.this, "", themesManager.getText("Common__msg_sending"), true);

        String url = RadioactiveApp.getVoteUrl(station.id, meta.songId, rating);

        new AsyncTask<String, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(String... params) {
	            boolean result = false;
	            URL u;
		        try {
		            // Only IOException is caught, and it turns into a false result.
		            u = new URL(RadioactiveApp.shared.prepareUrl(params[0]));
		            HttpResponse reponse = HttpUtils.readFromConnection((HttpURLConnection)u.openConnection(), true);
		            result = reponse.isValid();

		        } catch (IOException e) { e.printStackTrace(); }
		        return result;
            }

        protected void onPostExecute(Boolean success) {

            progressDialog.dismiss();
            if(success) {
            	View img_btn_up = findViewById(btn_voteUpId);
            	if(img_btn_up != null) img_btn_up.setEnabled(false);
            	
            	View img_btn_dwn = findViewById(btn_voteDownId);
            	if(img_btn_dwn != null) img_btn_dwn.setEnabled(false);
            	
            	Toast.makeText(RadioactiveActivity.this, themesManager.getText("Player__Voted"), Toast.LENGTH_SHORT).show();
            	
            	service.Analytics__ReportViewOpenedWithMeta("vote" + (rating == 1 ? "+" : "-"), station.id, meta.artist, meta.title);

            	lastSongVoted = meta.songId;

            	if(_listener != null)
            		_listener.info__songVoted(IVoteListener.VOTE_TYPE, meta.songId);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(RadioactiveActivity.this);
                builder.setMessage(themesManager.getText("Player__VoteError"))
                        .setCancelable(false)
                        .setPositiveButton(RadioactiveApp.shared.getStringIdForName("Common__btn_close"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                builder.create().show();
            }
        }
        }.execute(url);
	}

    /**
     * Stores the favorite through the prefs with a confirmation text. It then disables the
     * favorites button, records lastFavSong and notifies the listener with FAVORITE_TYPE.
     */
    public void doAddToFavorites(MusicStation station, MusicMeta meta, final int btn_favsId, final IVoteListener _listener) {
        RadioactivePrefs.shared().addSongToFavorites(station.id, meta, themesManager.getText("Player__SongAdded"), true);

        View img_btn_favs = findViewById(btn_favsId);
	    if(img_btn_favs != null) img_btn_favs.setEnabled(false);
	    
	    lastFavSong = meta.songId;

	    if(_listener != null)
	    	_listener.info__songVoted(IVoteListener.FAVORITE_TYPE, meta.songId);
	}

    /**
     * Removes the favorite, disables the button, reports to analytics, clears lastFavSong when it
     * named this song and notifies the listener with FAVORITE_REMOVE_TYPE.
     */
    public void doDeleteFromFavorites(MusicStation station, MusicMeta meta, final int btn_favsId, final IVoteListener _listener) {
        RadioactivePrefs.shared().deleteSongFromFavorites(station.id, meta.songId, themesManager.getText("Player__SongRemoved"), true);

        View img_btn_favs = findViewById(btn_favsId);
	    if(img_btn_favs != null) img_btn_favs.setEnabled(false);
	    
	    service.Analytics__ReportViewOpenedWithMeta("favs+", station.id, meta.artist, meta.title);

	    if(meta.songId.equals(lastFavSong)) lastFavSong = "";

	    if(_listener != null)
	    	_listener.info__songVoted(IVoteListener.FAVORITE_REMOVE_TYPE, meta.songId);
	}
    
    // ================ TWITTER CALLBACKS ================
    @Override
    public void Twitter__errorConnection(TwitterAPI api) {
        // Twitter failures only show a themed toast; no retry is attempted here.
        Toast.makeText(RadioactiveActivity.this, themesManager.getText("Share__msg_ConnectionError"), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void Twitter__errorAuthentication(TwitterAPI api) {
        Toast.makeText(RadioactiveActivity.this, themesManager.getText("Share__msg_AuthError"), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void Twitter__statusUpdated(TwitterAPI api) {
        // Runs only when a current station is known. It reports the shared song if one was
        // remembered and copies lastSongShared into lastTwitterSongShared, so the same status is
        // refused next time.
        MusicStation station = audioState.getCurrentStation();
        if(station != null) {
        	
        	if(twitterSharedSong != null)
        		service.Analytics__ReportShareMeta("twitter", station.id, twitterSharedSong.artist, twitterSharedSong.title);

        	lastTwitterSongShared = lastSongShared;

            Toast.makeText(RadioactiveActivity.this, themesManager.getText("Share__msg_StatusUpdated"), Toast.LENGTH_SHORT).show();
        }
    }


    // ================ SHARE WITH SOCIAL NETWORKS ================
    /**
     * Prepare the status update to the FACEBOOK or TWITTER accordingly.
     */
    public void Share__updateStatus(ShareAPI api, String status,final MusicStation station,final MusicMeta song) {
        // A status equal to the last one posted to that network shows the already-posted toast and
        // returns early. Facebook posts at once with a valid session, or logs in first and posts
        // from the login listener. Twitter remembers the song and then posts. The updating toast
        // follows either branch.
        switch (api) {
            case FACEBOOK:
            	if (lastFBSongShared != null && lastFBSongShared.equals(status)) {
            		Toast.makeText(this, themesManager.getText("Share__msg_SongPosted"), Toast.LENGTH_SHORT).show();
            		return;
            	}
                if (facebookAPI.isSessionValid()) {
                    __doUpdateFacebookStatus(status, station, song);
                } else {
                    facebookAPI.authorize(this, new String[]{"publish_stream"}, new FBLoginDialogListener(status, station, song));
                }
                break;

            case TWITTER:
            	if (lastTwitterSongShared != null && lastTwitterSongShared.equals(status)) {
            		Toast.makeText(this, themesManager.getText("Share__msg_SongPosted"), Toast.LENGTH_SHORT).show();
            		return;
            	}
            	this.twitterSharedSong = song;
                twitterAPI.updateStatusViaOAuth(status);
                break;

            default:
                break;
        }
        Toast.makeText(this, themesManager.getText("Share__msg_StatusUpdating"), Toast.LENGTH_SHORT).show();
    }

    /**
     * Logs in without follow-up callbacks; the listener has no status or song, so nothing is
     * posted.
     */
    public void Share__doFacebookLogin() {
       doFacebookLogin(null, null);
    }

    /**
     * Authorizes with the publish_stream permission. completeCallback runs after a successful
     * login, cancelCallback when the user cancels.
     */
    public void doFacebookLogin(Runnable completeCallback, Runnable cancelCallback) {
        facebookAPI.authorize(this, new String[]{"publish_stream"}, new FBLoginDialogListener(null, null, null, completeCallback, cancelCallback));
    }

    /**
     * Class which handles the Facebook Authentication Procedure
     */
    class FBLoginDialogListener extends FBDialogListener {

        /**
         * Extends FBDialogListener for its station, song and error toasts, and replaces onComplete
         * and onCancel with login handling.
         */
        public final String status;
        public final Runnable completeCallback, cancelCallback;
        
        FBLoginDialogListener(String _status, MusicStation _station, MusicMeta _song) {
        	this(_status, _station, _song, null, null);
        }
        
        FBLoginDialogListener(String _status, MusicStation _station, MusicMeta _song, Runnable _completeCallback, Runnable _cancelCallback) {
        	super(_station, _song);
        	status= _status;
        	completeCallback = _completeCallback;
        	cancelCallback = _cancelCallback;
        }
        
        /**
         * Shows the cancellation toast and runs cancelCallback if one was given.
         */
        public void onCancel() {
            Toast.makeText(RadioactiveActivity.this, themesManager.getText("Share__msg_FBLogInCancel"), Toast.LENGTH_SHORT).show();
            
            if(cancelCallback != null)
            	cancelCallback.run();
        }
        /**
         * Without a stored user, it requests the profile "me". The response is parsed into a
         * stored FacebookUser, and then completeCallback runs, or the status is posted when a
         * status or song exists. With a stored user, completeCallback runs at once, or the post
         * goes out when both status and song are present.
         */
        public void onComplete(Bundle values) {
        	if(RadioactivePrefs.shared().getFacebookUser() == null) {

	            Toast.makeText(RadioactiveActivity.this, themesManager.getText("Share__msg_FBLogging"), Toast.LENGTH_SHORT).show();
	            // grab the basic info and etc
	            facebookAPIAsync.request("me", new AsyncFacebookRunner.RequestListener() {
	
	                @Override
	                public void onComplete(final String response, Object state) {
	                    // Runner callbacks arrive off the UI thread, so toasts, prefs and the post
	                    // are moved onto mHandler.
	                    mHandler.post(new Runnable() {
	                        @Override
	                        public void run() {
	                            try {
	                                Toast.makeText(RadioactiveActivity.this,
	                                        themesManager.getText("Share__msg_FBLoggedIn"), Toast.LENGTH_SHORT).show();
	
	                                // parse the response into json
	                                FacebookUser facebookUser = new FacebookUser(new JSONObject(
	                                        response));
	                                RadioactivePrefs.shared().setFacebookUser(facebookUser);
	
	                                if(completeCallback != null)
	                                	completeCallback.run();
	                                else
		                                if (status != null || song != null) {
		                                    __doUpdateFacebookStatus(status, station, song);
		                                }
	                            } catch (Exception e) {
	                                e.printStackTrace();
	                            }
	                        }
	                    });
	                }
	
	                // Request failures are only printed; neither callback runs.
	                @Override
	                public void onIOException(IOException e, Object state) {
	                    e.printStackTrace();
	                }
	
	                @Override
	                public void onFileNotFoundException(FileNotFoundException e,
	                                                    Object state) {
	                    e.printStackTrace();
	                }
	
	                @Override
	                public void onMalformedURLException(
	                        MalformedURLException e, Object state) {
	                    e.printStackTrace();
	                }
	
	                @Override
	                public void onFacebookError(FacebookError e, Object state) {
	                    e.printStackTrace();
	                }
	            });
        	} else {
        		// User already connected - dun' need to "request" for connection
        		
        		if(completeCallback != null) 
        			completeCallback.run();
        		else
	        		if(status != null && song != null) {
	        			mHandler.post(new Runnable() {
		                        @Override
		                        public void run() {
		                        	__doUpdateFacebookStatus(status, station, song);
		                        }
	        			});
	        		}
        	}
        }
    }

    /**
     * Using the Stream dialog box method facebook and post the Status accordingly to the User's wall
     */
    class FBDialogListener implements Facebook.DialogListener {

        /**
         * Holds the station and song for analytics once the publish dialog completes.
         */
        public final MusicMeta song;
        public final MusicStation station;

        FBDialogListener(MusicStation _station, MusicMeta _song){
            song = _song;
            station = _station;
        }

        /**
         * On completion it reports the song's artist and title, or the station's name and
         * description when there is no song. It then copies lastSongShared into lastFBSongShared
         * and shows a toast, all on the UI thread.
         */
        public void onComplete(Bundle values) {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    
                    if(station != null) {
	                    
                    	if(song != null)
	                    	service.Analytics__ReportShareMeta("facebook", station.id, song.artist, song.title);
	                    else
	                    	service.Analytics__ReportShareMeta("facebook", station.id, station.name, station.description);
                    }
                    
                    lastFBSongShared = lastSongShared;
                    
                    Toast.makeText(RadioactiveActivity.this, themesManager.getText("Share__msg_StatusUpdated"),
                            Toast.LENGTH_SHORT).show();
                }
            });
        }

        /**
         * Cancelling the publish dialog does nothing.
         */
        public void onCancel() {
        }

        /**
         * Both error callbacks log the message and show the auth-error toast on the UI thread.
         */
        public void onError(DialogError e) {
            Log.d(RadioactiveApp.LOG_TAG, e.getMessage());
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    Toast.makeText(RadioactiveActivity.this, themesManager.getText("Share__msg_AuthError"), Toast.LENGTH_SHORT).show();
                }
            });
        }

        public void onFacebookError(FacebookError e) {
            Log.d(RadioactiveApp.LOG_TAG, e.getMessage());
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    Toast.makeText(RadioactiveActivity.this, themesManager.getText("Share__msg_AuthError"), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }


    /**
     * Builds the stream.publish parameters: the message plus a JSON attachment with name, an
     * optional image (the song cover, or else the station logo, linking to the station website or
     * to the image), caption, description, a homepage property and href. Nothing happens without a
     * station. If JSON building fails, the dialog still opens with the message only.
     */
    protected void __doUpdateFacebookStatus(String status, MusicStation station, MusicMeta song) {
    
    	if(station != null) {
    		
    		Bundle parameters = new Bundle();

    		parameters.putString("message", getShareMessage(status, station, song));
    		
    		String imgUrl = song != null && !StringUtils.IsNullOrEmpty(song.cover_url) ? song.cover_url : station.logoUrl;

            try {
                // Wrap each of the content component in a json object

                JSONObject attachment = new JSONObject();

                // NAME
                attachment.put("name", getShareMessage(themesManager.getText("Share__FB_Title"), station, song));

                // MEDIA
                if(!StringUtils.IsNullOrEmpty(imgUrl)) {
                    JSONArray json_media_arr = new JSONArray();

                    JSONObject json_media = new JSONObject();
                    json_media.put("type","image");
                    json_media.put("src", imgUrl);
                    json_media.put("href", StringUtils.IsNullOrEmpty(station.websiteUrl) ? imgUrl : station.websiteUrl);

                    json_media_arr.put(json_media);

                    attachment.put("media", json_media_arr);
                }
                // CAPTION
                attachment.put("caption", getShareMessage(themesManager.getText("Share__FB_Caption"), station, song));


                // DESCRIPTION
                attachment.put("description", getShareMessage(themesManager.getText("Share__FB_Description"), station, song));

                // PROPERTIES
                String appDLMsg = themesManager.getText("Share__FB_Homepage_url");

                JSONObject json_properties = new JSONObject();
                JSONObject json_properties1 = new JSONObject();
                json_properties1.put("text",appDLMsg);
                json_properties1.put("href",appDLMsg);
                json_properties.put(themesManager.getText("Share__FB_Homepage")
                                        , json_properties1);

                attachment.put("properties", json_properties);


                //HREF
                attachment.put("href", appDLMsg);

                Log.d(RadioactiveApp.LOG_TAG, "Facebook POST: "+attachment.toString());

                parameters.putString("attachment", attachment.toString());

            } catch (JSONException e) {
                e.printStackTrace();
            }

    		facebookAPI.dialog(this, "stream.publish", parameters, new FBDialogListener(station, song));
    	}
    }

    /**
     * Replaces the braced tokens first and then the bare ones, so both {STATION} and STATION
     * become the station name. Artist, track and {WEB} are replaced only when meta is given. For
     * example, "{ARTIST} on {STATION}" with artist A and station Radio X gives "A on Radio X".
     * Every substituted field must be non-null, since String.replace rejects null.
     */
    public static String getShareMessage(String _msg, MusicStation station, MusicMeta meta) {
        String msg = _msg
                    	        .replace("{STATION}", station.name)
								.replace("STATION", station.name)

		                        .replace("{DESCRIPTION}", station.description)
								.replace("DESCRIPTION", station.description)
	                            ;
        if(meta != null) {
            msg = msg
		                    .replace("{ARTIST}", meta.artist)
							.replace("ARTIST", meta.artist)

                            .replace("{TRACK}", meta.title)
							.replace("TRACK", meta.title)

		                    .replace("{WEB}", station.websiteUrl)
	                        ;
        }
        return msg;
    }
    
    /**
     * Falls back to the empty-status template when there is no song, or no song id.
     */
    public static String getShareMessage(int msgId, MusicStation station, MusicMeta meta, Context c) {
    	int defaultMsgId = RadioactiveApp.shared.getStringIdForName("Share__Status_empty");
    	return getShareMessage(c.getString(meta == null || StringUtils.IsNullOrEmpty(meta.songId) ?  defaultMsgId : msgId), station, meta);
    }

    /**
     * Reads the JSON stored under the station id in the activity preferences. It returns null for
     * an empty id, a missing entry or JSON that does not parse.
     */
    public Adswizz getAdswizzInfoFromPrefs(String stationId){
        Adswizz adswizz = null;
        if (StringUtils.IsNullOrEmpty(stationId)) {
            return null;
        }
        SharedPreferences sharedPrefs = getPreference();
        String adswizzInfoString = sharedPrefs.getString(stationId, null);
        if (StringUtils.IsNullOrEmpty(adswizzInfoString)) {
        	return adswizz;
        }
        try{
            JSONObject adswizz_json = new JSONObject(adswizzInfoString);
            adswizz = new Adswizz(adswizz_json);
            if(adswizz != null)
                return adswizz;
        }catch (JSONException e) {
            e.printStackTrace();
        }
        return adswizz;
    }
    
    /**
     * Fetches zone info in the background using the station's first stream URL, so the station
     * needs at least one stream. A 200 response with a non-empty body is stored as is under the
     * station id. Afterwards, once the redownload counter equals the station count, the scheduler
     * is stopped and marked done.
     */
    private void storeAdswizzInfoToPrefs(final MusicStation station) {
        AsyncTask<Void, Integer, HttpResponse> adswizzAsyncTask = new  AsyncTask<Void, Integer, HttpResponse>(){
            @Override
            protected HttpResponse doInBackground(Void... params) {
                String stationStreamUrl = station.streams[0].url;
                return getAdswizzInfo(stationStreamUrl);
            }
            @Override
            protected void onPostExecute(HttpResponse result){
                super.onPostExecute(result);
                if( result!= null && result.status == HttpURLConnection.HTTP_OK && !StringUtils.IsEmpty(result.contentToString())){
                    //Save Streaming info in JSON to preference
                    SharedPreferences sharedPrefs = getPreference();
                    SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
                    prefsEditor.putString(station.id, result.contentToString());
                    boolean isCommitted = prefsEditor.commit();
                    if(!isCommitted)
                        Log.e(RadioactiveApp.LOG_TAG, "Unable to save adswizz into to preference");
                }
                if(schedulerStarted && storeAdwizzCountAfterRedownload == RadioactivePrefs.shared().availableStations.values().size() && adswizzInfoScheduler != null){
                    adswizzInfoScheduler.stopScheduler();
                    doneRedownload = true;
                }
            }
        };
        // The three null arguments are ignored by doInBackground.
        adswizzAsyncTask.execute(new Void[]{null, null, null});
    }

    /**
     * storeAdwizzCountAfterRedownload is raised once per station by the timer task. The scheduler
     * fields make onConfigLoaded create at most one scheduler, and doneRedownload stops that from
     * happening again after a completed pass.
     */
    private int storeAdwizzCountAfterRedownload = 0;
    private RedownloadAdswizzInfoScheduler adswizzInfoScheduler = null;
    private boolean schedulerStarted = false;
    private boolean doneRedownload = false;

    /**
     * A one-shot Timer that refetches Adswizz info for every station 15 s after it is started.
     */
    private class RedownloadAdswizzInfoScheduler {

        private Timer timer;

        /**
         * schedulerStarted is set before stopScheduler runs. On the first start the timer is still
         * null, so the flag stays true.
         */
        public void startRedownloadAdswizzInfoScheduler() {
            schedulerStarted = true;
            stopScheduler();

            timer = new Timer();

            TimerTask redownloadTask = new TimerTask() {
                @Override
                public void run() {
                    for (MusicStation station : RadioactivePrefs.shared().availableStations.values()) {
                        storeAdswizzInfoToPrefs(station);
                        //Set counter to help ensure all musicstations are added before killing the scheduler
                        storeAdwizzCountAfterRedownload++;
                    }
                }
            };

            // Scheduled with a delay only, so the task runs once.
            timer.schedule(redownloadTask, 15000);
        }

        /**
         * Cancels and purges the timer and clears schedulerStarted; it does nothing if no timer
         * was created.
         */
        public void stopScheduler() {
            if(timer != null) {
                timer.cancel();
                timer.purge();
                schedulerStarted = false;
            }
        }
    }
    
    /**
     * Returns the GET response, or null when HttpUtils.GET gives none. It runs only from the
     * background task.
     */
    private HttpResponse getAdswizzInfo(String stationUrl){
        HttpResponse response = HttpUtils.GET(ADSWIZZ_INFO_URL+stationUrl, false);
        if(response == null){
            return null;
        }else{
            return response;
        }
    }

    /**
     * Hands the stored base URL and the four image and text preroll and midroll zone ids to the
     * service. Nothing happens for a null station or a station without stored info.
     */
    public void enableAdswizzWithParameters(MusicStation station){
        if(station != null && getAdswizzInfoFromPrefs(station.id) != null){
        	Adswizz adswizzInfo = getAdswizzInfoFromPrefs(station.id);
            String afrUrl = adswizzInfo.getAfrBaseUrl();
            int prerollImageZoneId = adswizzInfo.getImagePrerollZoneId();
            int midrollImageZoneId = adswizzInfo.getImageMidrollZoneId();
            int prerollTextZoneId = adswizzInfo.getTextPrerollZoneId();
            int midrollTextZoneId = adswizzInfo.getTextMidrollZoneId();
            service.enableAdsWizzParsing(afrUrl, prerollImageZoneId, midrollImageZoneId, prerollTextZoneId, midrollTextZoneId);
        }
    }

    
    /**
     * Activity-private preferences, stored in a file named after the concrete activity class.
     * MODE_MULTI_PROCESS is added on Honeycomb and later.
     */
    @SuppressLint("InlinedApi")
    public SharedPreferences getPreference(){
    	return Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB ?
    			getPreferences(Context.MODE_PRIVATE|Context.MODE_MULTI_PROCESS) :
    				getPreferences(Context.MODE_PRIVATE);  
    }
    
    /**
     * Window in milliseconds within which a second Back press quits.
     */
    private static final int PRESS_BACK_TIME = 3000;
    
    private long lastBackPressTime = 0;
    
    private Toast confirmExitToast;
    
    private LocationManager locationManager;
    private RadioactiveActivity.DeviceLocationListener locationListener;
    
    /**
     * Request code passed with the location permission request.
     */
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1;

    /**
     * Each location fix is saved as latitude and longitude strings; the provider status callbacks
     * are ignored.
     */
    private class  DeviceLocationListener implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {
            storeLatLongToPrefs(location.getLatitude(), location.getLongitude());
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) { }

        @Override
        public void onProviderEnabled(String provider) { }

        @Override
        public void onProviderDisabled(String provider) { }
    }

    /**
     * From Android M on, updates start only when both coarse and fine location are granted;
     * otherwise both are requested. Older versions grant permissions at install, so updates start
     * directly.
     */
    private void checkLocationPermission() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                getDeviceCurrentLocation();
            } else {
                requestPermissions(
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                        LOCATION_PERMISSION_REQUEST_CODE
                );
            }
        } else {
            getDeviceCurrentLocation();
        }
    }

    /**
     * With either location permission, it requests network-provider fixes at most every 1000 ms
     * and after at least 1 m of movement.
     */
    private void getDeviceCurrentLocation(){

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 1, locationListener);

        }
    }

    /**
     * Saves the coordinates in the service prefs under device.lat and device.lon. Updates are
     * removed only when both permissions are granted; with just one granted they keep arriving.
     */
    private void storeLatLongToPrefs(Double latitude, Double longitude) {
        RadioactivePrefs.shared().storeToServicePrefs("device.lat", String.valueOf(latitude));
        RadioactivePrefs.shared().storeToServicePrefs("device.lon", String.valueOf(longitude));

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationManager.removeUpdates(locationListener);
        }
    }

    /** Tracks whether the user is present, from screen on/off and unlock broadcasts */
    class LockCheckReceiver extends BroadcastReceiver {

        /**
         * Screen on marks the user present only when the keyguard is not showing, screen off marks
         * the user absent, and unlock marks the user present again.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent != null && context != null) {
                String action = intent.getAction();
                if(action != null) {
                    if(intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                        KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
                        if(!myKM.inKeyguardRestrictedInputMode())
                            bIsUserPresent = true;
                    } else if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                        bIsUserPresent = false;
                    } else if(intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
                        bIsUserPresent = true;
                    }
                }
            }
        }
    }
}
