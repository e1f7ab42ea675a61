/*
 * Runs the radio player as a bound Android service. Remote clients call the binder, which posts
 * command runnables onto one Handler, so playback changes happen in post order on that Handler's
 * thread. Commands drive the static MusicPlayer and report to clients through CallbacksManager,
 * and the audio core reports back through the Auxiliary methods. A status poller, re-posted every
 * 100 ms, watches the playing state, enters or leaves foreground mode, retries the next stream URL
 * after an unrequested stop, and stops the service after a minute idle with no client bound. File
 * downloads and pings run on a three-thread pool, while phone calls, airplane mode and audio focus
 * loss stop playback.
 */
package sg.vallavio.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v7.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.CookieSyncManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import sg.vallavio.adswizz.AdswizzParserResult;
import sg.vallavio.adswizz.AdswizzProcessor;
import sg.vallavio.analytics.Analytics;
import sg.vallavio.analytics.datacounter.DataCounter;
import sg.vallavio.analytics.datacounter.DataUsage;
import sg.vallavio.app.common.RadioactiveApp;
import sg.vallavio.app.common.RadioactiveCacheManager;
import sg.vallavio.audio.AudioCoreEventsManager;
import sg.vallavio.audio.MusicMeta;
import sg.vallavio.audio.MusicMetaHistory;
import sg.vallavio.audio.MusicPlayer;
import sg.vallavio.audio.MusicStation;
import sg.vallavio.utils.DataUtils;
import sg.vallavio.utils.HttpUtils;
import sg.vallavio.utils.MiscUtils;
import sg.vallavio.utils.StringUtils;

/**
 * Implements Auxiliary so the audio core's status, metadata, buffer and stream events come back
 * here and are forwarded to bound clients.
 */
public class RadioactiveService extends Service implements AudioCoreEventsManager.Auxiliary {

	/**
	 * =====================================
	 * Internal Command Implementations
	 * =====================================
	 */

	abstract class AbstractCmdPlay implements Runnable {
		/**
		 * Passed on to MusicPlayer.ChangeStation and Play; true for binder-triggered commands,
		 * false for automatic retries and resumes after outside events.
		 */
		public final boolean bUserAction;
		public AbstractCmdPlay(boolean _bUserAction) {
			bUserAction = _bUserAction;
		}
		/**
		 * Does nothing when the station or its current stream is null, and switches station (with
		 * a change broadcast) only when the id differs from the current one, so replaying the same
		 * station sends no change event.
		 */
		protected void playStation(MusicStation station) {
			if (station != null && station.getStream() != null) {
				try {
					// Marks the interruption of any current stream as requested, so
					// aux__notifyStopPlayback broadcasts a stop instead of trying the next stream;
					// aux__notifyStartPlayback clears it once the poller sees playback.
					bStopMusicRequested = true;
					MusicStation currentStation = MusicPlayer.GetCurrentStation();
					if (currentStation == null || !station.id.equals(currentStation.id)) {
						MusicPlayer.ChangeStation(station, bUserAction);
						callbacks_mgr .broadcastChangeStation(station);
					}
					MusicPlayer.Play(station, bUserAction);
					// Both the listener interface and requestAudioFocus are looked up by name, and
					// the listener is a dynamic Proxy routed to onAudioFocusChangeListenerWrapper,
					// so no compile-time reference to them is needed; failures here are only
					// printed and leave playback running.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) { // Requesting Audio focus
						try {
							Class<?> listener_class = Class.forName("android.media.AudioManager$OnAudioFocusChangeListener");
							Object audioFocusChangeListener = Proxy.newProxyInstance(
									listener_class.getClassLoader(),
									new Class[] { listener_class },
									onAudioFocusChangeListenerWrapper
							);
							Class<AudioManager> c = AudioManager.class;
							Class[] par = {listener_class, int.class, int.class};
							Method m = c.getMethod("requestAudioFocus", par);
							// STREAM_MUSIC with AUDIOFOCUS_GAIN asks for lasting focus; a later
							// AUDIOFOCUS_LOSS reaches the wrapper's invoke.
							Object[] invokeParams = {audioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN};
							m.invoke(mAudioManager, invokeParams);
						} catch (InvocationTargetException e) {
							e.getTargetException().printStackTrace();
						} catch (Throwable e) {
							e.printStackTrace();
						}
					}
				} catch (Throwable e) {
					// Because bStopMusicRequested is already true, the stop path below broadcasts
					// a stop to clients rather than retrying another stream.
					e.printStackTrace();
					Log.e(RadioactiveApp.LOG_TAG, StringUtils.EmptyIfNull(e.getMessage()));
					AudioCore__onStatusUpdate(RadioactiveApp.shared.app__getResourceId(RadioactiveApp.StringRes.Audio__errConnFailed));
					aux__notifyStopPlayback();
				}
			}
		}
	}

	/**
	 * Replays whatever station MusicPlayer holds as current; used for user play, stream retries
	 * and resumes after outside events.
	 */
	class CmdPlay extends AbstractCmdPlay {

		public CmdPlay(boolean _bUserAction) {
			super(_bUserAction);
		}

		@Override
		public void run() {
			Log.i(RadioactiveApp.LOG_TAG, "Stream Play");
			playStation(MusicPlayer.GetCurrentStation());
		}
	}

	/**
	 * Plays a given station, switching to it first when its id differs from the current one.
	 */
	class CmdPlayStation extends AbstractCmdPlay {
		private final MusicStation station;
		CmdPlayStation(MusicStation _station, boolean _bUserAction) {
			super(_bUserAction);
			station = _station;
		}

		@Override
		public void run() {
			playStation(station);
		}
	}

	/**
	 * Stops with the "stopped" status text and resets the clients' buffer display to 0%; the flag
	 * is set first so the poller reports a requested stop.
	 */
	class CmdStop implements Runnable {

		public final boolean bUserAction;

		public CmdStop(boolean _bUserAction) {
			bUserAction = _bUserAction;
		}

		public void run() {
			Log.i(RadioactiveApp.LOG_TAG, "Stream Disconnect");
			bStopMusicRequested = true;
			MusicPlayer.Stop(RadioactiveApp.shared.app__getResourceId(RadioactiveApp.StringRes.Audio__Stopped), bUserAction);
			AudioCore__onAudioBufferStatusUpdate(0);
		}
	}

	/**
	 * Performs the same steps as CmdStop.
	 */
	class CmdStopWhenTimerActivated implements Runnable {

		public final boolean bUserAction;

		public CmdStopWhenTimerActivated(boolean _bUserAction) {
			bUserAction = _bUserAction;
		}

		public void run() {
			Log.i(RadioactiveApp.LOG_TAG, "Stream Disconnect");
			bStopMusicRequested = true;
			MusicPlayer.Stop(RadioactiveApp.shared.app__getResourceId(RadioactiveApp.StringRes.Audio__Stopped), bUserAction);
			AudioCore__onAudioBufferStatusUpdate(0);
		}
	}

	/**
	 * Posted with a delay by activateStopPlaybackTimer; stops as a user action and then tells
	 * clients the timer fired.
	 */
	class CmdActivateStopTimer implements Runnable {

		public CmdActivateStopTimer() {
		}

		public void run() {
			Log.i(RadioactiveApp.LOG_TAG, "Stream Disconnect");
			bStopMusicRequested = true;
			MusicPlayer.Stop(RadioactiveApp.shared.app__getResourceId(RadioactiveApp.StringRes.Audio__Stopped), true);
			AudioCore__onAudioBufferStatusUpdate(0);
			AudioCore__onStopTimerActivated();
		}
	}

	class CmdDownloadFile implements Runnable {

		final String fileUrl;
		final boolean bUseCache;
		final boolean bPingOnly;

		CmdDownloadFile(String _fileUrl, boolean _bUseCache, boolean _bPingOnly) {
			fileUrl = _fileUrl;
			bUseCache = _bUseCache;
			bPingOnly = _bPingOnly;
		}

		/**
		 * Only hands the work to the pool, keeping network I/O off the Handler thread; once
		 * onDestroy has shut the pool down, the request is logged and dropped, since execute would
		 * reject it.
		 */
		public void run() {
			FileDLTask task = new FileDLTask(fileUrl, bUseCache, bPingOnly);
			if (!downloadTasksExecutor.isShutdown()) {
				downloadTasksExecutor.execute(task);
			} else {
				Log.i(RadioactiveApp.LOG_TAG, "DownloadTasksExecutor is shut down. Not downloading File:" + fileUrl);
			}
		}
	}

	/**
	 * Switches station without starting playback; the flag makes the end of the old stream count
	 * as a requested stop.
	 */
	class CmdChangeStation implements Runnable {

		private final MusicStation station;
		private final boolean bUserAction;

		CmdChangeStation(MusicStation _station, boolean _bUserAction) {
			station = _station;
			bUserAction = _bUserAction;
		}

		public void run() {
			Log.i(RadioactiveApp.LOG_TAG, "Change Station : " + station.id);
			bStopMusicRequested = true;
			MusicPlayer.ChangeStation(station, bUserAction);
			AudioCore__onAudioBufferStatusUpdate(0);
			callbacks_mgr.broadcastChangeStation(station);
		}
	}

	/**
	 * Self-reposting poller; bLastPlayingStatus is the previous sample used to detect start and
	 * stop edges, and last_time_callback_connected drives the idle shutdown.
	 */
	class CmdTestMusicStatus implements Runnable {

		boolean bLastPlayingStatus = false;
		long last_time_callback_connected = System.currentTimeMillis();
		int cb_count = 0;

		/**
		 * Constructed once in onCreate, so the ready broadcast goes out when the poller is first
		 * created.
		 */
		public CmdTestMusicStatus() {
			Log.i(RadioactiveApp.LOG_TAG, "Service Ready");
			callbacks_mgr.broadcastServiceReady();
		}

		public void run() {
			try {
				// A critical error is reported only once at least one client is bound, so someone
				// receives it, and the service then stops itself.
				if (criticalError != null && callbacks_mgr.m_callbacks_count > 0) {
					callbacks_mgr.broadcastCriticalError(criticalError);
					stopSelf();
				} else {
					boolean bCurrentPlayingStatus = MusicPlayer.IsPlaying();
					// A falling edge, or a stop asked for since the last tick, runs the stop path.
					// The idle timestamp is refreshed only on non-playing ticks with a client
					// bound; e.g. the last client unbinds at t=0 while stopped, and the tick near
					// t=60.1 s sees more than 60000 ms elapsed and calls stopSelf.
					if (!bCurrentPlayingStatus) {
						if (bLastPlayingStatus || bStopMusicRequested) {
							aux__notifyStopPlayback();
						}
						cb_count = callbacks_mgr.getCallbacksCount();
						if (cb_count > 0) {
							last_time_callback_connected = System.currentTimeMillis();
						}
						if (cb_count <= 0 && (System.currentTimeMillis() - last_time_callback_connected) > IDLE_TIMEOUT_BEFORE_DESTROY) {
							Log.d(RadioactiveApp.LOG_TAG, "No one is bound request shutdown");
							stopSelf();
						}
					} else if (!bLastPlayingStatus) {
						aux__notifyStartPlayback(MusicPlayer.GetCurrentStation());
					}
					bLastPlayingStatus = bCurrentPlayingStatus;
				}
			} finally {
				// Re-posted in finally so the loop continues even if a tick throws; onDestroy
				// removes it.
				mHandler.postDelayed(this, 100);
			}
		}
	}

	/**
	 * Handler() binds to the looper of the thread that initializes the class; every command and
	 * the poller run there in post order.
	 */
	public static final Handler mHandler = new Handler();
	/**
	 * Static pool, created anew in each onCreate and shut down in onDestroy.
	 */
	public static ExecutorService downloadTasksExecutor;

	/**
	 * Fixed pool size; further download tasks wait in the pool's queue.
	 */
	public static final int kMaxNumDLTasksRunning = 3;

	/**
	 * =====================================
	 * Constants 
	 * =====================================
	 */

	public static String PREFS_KEY_AD_ID = "prefs.advertiser.id";

	/**
	 * =====================================
	 * Members and internal vars
	 * =====================================
	 */

	@Override
	public IBinder onBind(Intent intent) {
		// Every client gets the same stub instance.
		return m_binder;
	}

	/**
	 * Implement the methods defines in the IRadioactiveService.aidl
	 */
	private final IRadioactiveService.Stub m_binder = new IRadioactiveService.Stub() {

		// Ends the process at once, so onDestroy cleanup does not run.
		public void doQuit() {
			android.os.Process.killProcess(android.os.Process.myPid());
		}

		// Binder calls arrive on binder threads, so each method posts to mHandler instead of
		// touching the player; a station that fails to deserialize (null) is ignored.
		public void doChangeStation(byte[] musicStation) {
			MusicStation station = (MusicStation) MiscUtils.bytesToObject(musicStation);
			if (station != null) mHandler.post(new CmdChangeStation(station, true));
		}

		public void doStartPlayback() {
			mHandler.post(new CmdPlay(true));
		}

		public void doStartPlaybackWithStation(byte[] musicStation) {
			MusicStation station = (MusicStation) MiscUtils.bytesToObject(musicStation);
			if (station != null) mHandler.post(new CmdPlayStation(station, true));
		}

		public void doStopPlayback() {
			mHandler.post(new CmdStop(true));
		}

		// Cancels any pending timer first so only the latest one remains; e.g. 1800000 ms stops
		// playback 30 minutes later.
		public void activateStopPlaybackTimer(long durationInMillis) {
			deactivateStopPlaybackTimer();
			mHandler.postDelayed(  curStopTimerRunnable = new CmdActivateStopTimer(), durationInMillis  );
		}

		public void deactivateStopPlaybackTimer() {
			// Removes the pending runnable; the field keeps referring to it.
			if (curStopTimerRunnable != null) {
				mHandler.removeCallbacks(curStopTimerRunnable);
			}
		}

		public void enableAdsWizzParsing( final String adsWizzBaseUrl, final int prerollZoneIdForImage, final int midrollZoneIdForImage, final int prerollZoneIdForText, final int midrollZoneIdForText ) throws RemoteException {
			// Deferred to the Handler thread like the playback commands, so the parser settings
			// change in order with them.
			mHandler.post(new Runnable() {
				public void run() {
					AdswizzProcessor.enableParsing(adsWizzBaseUrl, prerollZoneIdForImage, midrollZoneIdForImage, prerollZoneIdForText, midrollZoneIdForText);
				}
			});
		}

		// With bUseCache true the download may be served from the cache; the file is stored either
		// way.
		public void doDownloadAndStoreToCache(String url, boolean bUseCache) {
			mHandler.post(new CmdDownloadFile(url, bUseCache, false));
		}

		// Pings send no completion broadcast, because FileDLTask leaves its result at -1 for them.
		public void doPingUrl(final String url) {
			mHandler.post(new CmdDownloadFile(url, false, true));
		}

		// Passes the current playing state, station and last metadata so a new client can show the
		// present state immediately.
		public void registerCallback(IRadioactiveServiceCallback cb) throws RemoteException {
			callbacks_mgr.registerCallback(cb, MusicPlayer.IsPlaying(), MusicPlayer.GetCurrentStation(), musicMetaHistory.getLast());
		}

		public void unregisterCallback(IRadioactiveServiceCallback cb, int timeSpentInLaylioMillis) {
			callbacks_mgr.unregisterCallback(cb);
		}

		// Delegates to the static RadioactiveServiceSession store, shared by all clients of this
		// service process.
		public String Session__getValue(final String key) {
			return RadioactiveServiceSession.getValue(key);
		}
		public void Session__setValue(final String key, final String strValue) {
			RadioactiveServiceSession.setValue(key, strValue);
		}
		public void Session__reset() {
			RadioactiveServiceSession.reset();
		}

		public void Analytics__ReportViewOpened(final String view_name) {
		}
		public void Analytics__ReportViewOpenedWithMeta(final String view_name, final String station_id, final String artist, final String title) {
		}
		public void Analytics__ReportShareMeta(final String campaign, final String station_id, final String artist, final String title) {
		}
		public void Analytics__ReportAdDisplayed(final String ad_type) {
		}
		public void Analytics__ReportStationContact(final String station_id, final String contact_path) {
		}

		public DataUsage DataCounter__getDataUsage(String intfName) {
			return DataCounter.shared().getDataUsage(intfName);
		}
	};

	/**
	 * Set in onCreate when audio init fails; the poller reports it and stops the service.
	 */
	public static enum CriticalError {
		initAudioFailed
	}

	/**
	 * Keeps up to MUSIC_META_HISTORY_SIZE (10) recent entries; getLast seeds newly registered
	 * clients.
	 */
	final MusicMetaHistory musicMetaHistory = new MusicMetaHistory(MUSIC_META_HISTORY_SIZE);
	/**
	 * True while a stop or station switch was asked for; when playback ends with it false, the end
	 * counts as a connection failure and the next stream is tried.
	 */
	boolean bStopMusicRequested = false;

	CallbacksManager callbacks_mgr;
	CmdTestMusicStatus testMusicStatusRunnable;
	CmdActivateStopTimer curStopTimerRunnable = null;

	/**
	 * Remembers whether an outside event stopped playback, so only playback it interrupted is
	 * resumed.
	 */
	private boolean bOutsideEventInterruptedPlayback = false;
	private PhoneStateListener phoneStateListener = null;

	long timeListening = 0;

	/**
	 * An outgoing call stops playback; airplane mode turning on stops it and turning off resumes
	 * it.
	 */
	private final BroadcastReceiver outsideEventsReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null && context != null) {
				String action = intent.getAction();
				if (action == null) {
					return;
				}
				if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
					OutsideEventRequiringPlaybackStop__Started();
				} else if (Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(intent.getAction())) { // ACTION_AIRPLANE_MODE_CHANGED == "android.intent.action.AIRPLANE_MODE"
					Bundle extras = intent.getExtras();
					// The "state" extra is false when airplane mode was turned off.
					if (Boolean.FALSE.equals(extras.getBoolean("state"))) {
						OutsideEventRequiringPlaybackStop__Ended();
					} else {
						OutsideEventRequiringPlaybackStop__Started();
					}
				}
			}
		}
	};

	protected void OutsideEventRequiringPlaybackStop__Started() {
		// Records whether anything was playing and posts a non-user stop only in that case.
		bOutsideEventInterruptedPlayback = MusicPlayer.IsPlaying();
		if (bOutsideEventInterruptedPlayback) {
			mHandler.post(new CmdStop(false));
		}
	}

	protected void OutsideEventRequiringPlaybackStop__Ended() {
		// Resumes once and clears the flag, so repeated end events do nothing.
		if (bOutsideEventInterruptedPlayback) {
			bOutsideEventInterruptedPlayback = false;
			mHandler.post(new CmdPlay(false));
		}
	}

	protected CriticalError criticalError = null;

	/**
	 * =====================================
	 * Life-cycle of the Service 
	 * =====================================
	 */

	@Override
	public void onCreate() {
		// Order matters: the app object, audio events manager and callbacks manager must exist
		// before audio init and before the poller's constructor broadcasts through callbacks_mgr.
		super.onCreate();

		((RadioactiveApp)getApplicationContext()).Initialize(null);	// create the RadioactiveApp.shared object if it was not done previously

		final Calendar cal = Calendar.getInstance( TimeZone.getTimeZone("GMT") );
		// Calendar.MONTH is zero-based, so March gives 2 + 1 = 3.
		DataCounter.load(getApplicationContext()).updateDate(cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.WEEK_OF_YEAR), cal.get(Calendar.MONTH)+1);

		AudioCoreEventsManager.Init(RadioactiveService.this, mHandler);
		callbacks_mgr = new CallbacksManager();
		mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		// Failure only records the error; the service keeps running until the poller reports it.
		if (! MusicPlayer.InitAudio(this, mHandler)) {
			criticalError = CriticalError.initAudioFailed;
		}
		downloadTasksExecutor = Executors.newFixedThreadPool(kMaxNumDLTasksRunning);

		{
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
			filter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
			registerReceiver(outsideEventsReceiver, filter);
		}
		// The listener reference is kept so onDestroy can unregister it with LISTEN_NONE.
		if (RadioactiveApp.canReadPhoneState) {
			TelephonyManager tm_ = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			tm_.listen(phoneStateListener = new PhoneStateListener() {
				@Override
				public void onCallStateChanged(int state, String incomingNumber) {
					switch (state) {
					case TelephonyManager.CALL_STATE_IDLE:
						OutsideEventRequiringPlaybackStop__Ended();
						break;
					case TelephonyManager.CALL_STATE_RINGING:
					case TelephonyManager.CALL_STATE_OFFHOOK:
						OutsideEventRequiringPlaybackStop__Started();
						break;
					default:
						break;
					}
				}
			}, PhoneStateListener.LISTEN_CALL_STATE);
		}
		// Raises the priority of the thread running onCreate to urgent audio.
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		mHandler.post(testMusicStatusRunnable = new CmdTestMusicStatus());

		fetchAdvertiserId();

		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// shutdownNow interrupts running downloads; later download commands are logged and
		// dropped.
		downloadTasksExecutor.shutdownNow();
		
		// last save for tracking data counter
		DataCounter.shared().save();
		
		CookieSyncManager.getInstance().stopSync();

		unregisterReceiver(outsideEventsReceiver);
		if (phoneStateListener != null) {
			((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		}
		ServiceReflection.stopForeground(this);

		// The poller and stop timer are removed, and CmdStop runs synchronously here so the player
		// is stopped before FreeAudioResources.
		mHandler.removeCallbacks(testMusicStatusRunnable);
		mHandler.removeCallbacks(curStopTimerRunnable);
		new CmdStop(true) .run(); // Just Stop.. do not do anything else

		MusicPlayer.FreeAudioResources();
		Log.i(RadioactiveApp.LOG_TAG, "Laylio Service Shutdown");
	}

	protected void aux__notifyStartPlayback(MusicStation musicStation) {
		// Clears the requested-stop flag, then enters foreground with a notification for the
		// station.
		bStopMusicRequested = false;
		if (musicStation != null) {
			ServiceReflection.startForeground(this, prepareNotification(musicStation));
			callbacks_mgr.broadcastStartPlayback(musicStation);
		}
	}

	/**
	 * Leaves foreground first. An unrequested stop counts as a failure: e.g. stream 1 drops, the
	 * poller sees the falling edge with the flag false, nextStream advances, and CmdPlay(false)
	 * sets the flag and plays stream 2; with no current station the stop is simply treated as
	 * requested.
	 */
	protected void aux__notifyStopPlayback() {
		ServiceReflection.stopForeground(this);
		if (!bStopMusicRequested) {
			Log.d(RadioactiveApp.LOG_TAG, "Connection failed, trying next URL");
			Analytics.ReportStationPlaybackError();
			MusicStation station = MusicPlayer.GetCurrentStation();
			if (station != null) {
				AudioCore__onStatusUpdate(((RadioactiveApp) getApplicationContext()).app__getResourceId(RadioactiveApp.StringRes.Audio__errConnTryNextURL));
				station.nextStream();
				// Trying with next stream ...
				mHandler.post(new CmdPlay(false));
			} else {
				bStopMusicRequested = true;
			}
		}

		// Broadcasts the stop once and clears the flag so the next poller tick does not repeat it.
		if (bStopMusicRequested) {
			Log.d(RadioactiveApp.LOG_TAG, "Stopping playback as requested");
			bStopMusicRequested = false;
			callbacks_mgr.broadcastStopPlayback();
		}
	}

	/**
	 * =====================================
	 * Implementation of Auxiliary
	 * =====================================
	 */

	@Override
	public int AudioCore__getResourceId(RadioactiveApp.StringRes resID) {
		return RadioactiveApp.shared.app__getResourceId(resID);
	}

	@Override
	public int AudioCore__getResourceId(RadioactiveApp.DrawableRes resID) {
		return RadioactiveApp.shared.app__getResourceId(resID);
	}

	@Override
	public void AudioCore__notifyForcedShutdown(int reasonStringId) {
		// Stops with the given reason text as a non-user action.
		MusicPlayer.Stop(reasonStringId, false);
	}

	/**
	 * Overload without extra info, sent to clients as null.
	 */
	public void AudioCore__onStatusUpdate(int txtId) {
		callbacks_mgr.broadcastMusicStatusUpdate(txtId, null);
	}

	@Override
	public void AudioCore__onStatusUpdate(int txtId, String extraInfo) {
		callbacks_mgr.broadcastMusicStatusUpdate(txtId, extraInfo);
	}

	@Override
	public void AudioCore__onAudioBufferStatusUpdate(int percentFilled) {
		callbacks_mgr.broadcastMusicBufferStatusUpdate(percentFilled);
	}

	@Override
	public void AudioCore__onAudioStreamStarted(boolean bKnownPlaybackResource, MusicStation musicStation) {
		callbacks_mgr.broadcastAudioStreamStart(bKnownPlaybackResource, musicStation);
	}

	@Override
	public void AudioCore__onAudioStreamStopped(boolean bKnownPlaybackResource, MusicStation musicStation, int timeListening) {
		callbacks_mgr.broadcastAudioStreamStop(bKnownPlaybackResource, musicStation, timeListening);
	}

	@Override
	public void AudioCore__onStopTimerActivated() {
		callbacks_mgr.onStopTimerActivated();
	}

	@Override
	public void AudioCore__onMetaDataUpdate(MusicMeta songData) {
		// Non-null metadata is recorded and its cover queued for a cached download; null metadata
		// is still broadcast to clients.
		if (songData != null) {
			musicMetaHistory.add(songData);
			if (songData.cover_url != null) {
				mHandler.post(new CmdDownloadFile(songData.cover_url, true, false));
			}
		}
		callbacks_mgr.broadcastMusicMetaUpdate(songData);
	}

	@Override
	public File AudioCoreRequest__getCacheDirectory() {
		return getCacheDir();
	}

	/**
	 * =====================================
	 * Aux Stuff
	 * =====================================
	 */

	/**
	 * Prepare notification when a new music starts play
	 */
	public Notification prepareNotification(MusicStation musicStation) {
		// Returns null for a null station. The text is the station name, or a fallback string when
		// the name is null or empty, and tapping opens the app's main activity through a
		// PendingIntent with request code 0.
		Notification prev_notify = null;
		if (musicStation != null) {
			String tickerText = StringUtils.IsNullOrEmpty(musicStation.name) ? RadioactiveApp.shared.app__getResource(RadioactiveApp.StringRes.Service__NotificationNoStationName) : musicStation.name;
			prev_notify = new Notification(RadioactiveApp.shared.app__getResourceId(RadioactiveApp.DrawableRes.service__icon_notify), tickerText, System.currentTimeMillis());
			prev_notify.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;

			Intent notificationIntent = new Intent(this, RadioactiveApp.shared.app__getXMainActivityClass());
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

			CharSequence contentTitle = RadioactiveApp.shared.app__getResource(RadioactiveApp.StringRes.Service__NotificationMessage);
			CharSequence contentText = tickerText;

			NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
			builder.setSmallIcon(RadioactiveApp.shared.app__getResourceId(RadioactiveApp.DrawableRes.service__icon_notify));
			builder.setContentTitle(contentTitle);
			builder.setContentText(contentText);
			builder.setContentIntent(contentIntent);

			prev_notify = builder.build();
		}
		return prev_notify;
	}

	@Override
	public void AudioCore__onAdsWizzAdAvailable(final AdswizzParserResult adswizzInfo) {
		// Null ad results are not broadcast.
		if (adswizzInfo != null) callbacks_mgr.broadcastAdsWizzAdAvailable(adswizzInfo);
	}

	/**
	 * =====================================
	 * AndroidManager
	 * =====================================
	 */

	private NotificationManager mNotificationManager;
	private AudioManager mAudioManager;


	/**
	 * =====================================
	 * Fetch Advertiser ID
	 * =====================================
	 */

	private void fetchAdvertiserId() {
		// getAdvertisingIdInfo blocks on Google Play services and must not run on the main thread,
		// hence the new thread; a non-empty id is committed under PREFS_KEY_AD_ID, and failures
		// are only printed or logged.
		new Thread(new Runnable() {
			public void run() {
				try {
					Context context = getApplicationContext();
					final AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
					final String adId = info.getId();
					if (!StringUtils.IsNullOrEmpty(adId)) {
						SharedPreferences.Editor editor = getSharedPreference().edit();
						if (!editor.putString(PREFS_KEY_AD_ID, adId).commit()) {
							Log.e(RadioactiveApp.LOG_TAG, "Unable to store Advertiser Id to prefs");
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				} catch (GooglePlayServicesNotAvailableException e) {
					e.printStackTrace();
				} catch (GooglePlayServicesRepairableException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * The file name is the app name plus "_servicePrefs"; e.g. an app name "Radio" gives
	 * "Radio_servicePrefs".
	 */
	private SharedPreferences getSharedPreference() {
		StringBuilder sb = new StringBuilder();
		sb.append(RadioactiveApp.shared.getAppName()).append("_servicePrefs");
		String servicePrefsName = sb.toString();
		SharedPreferences preference;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			// For higher API, Context.MODE_MULTI_PROCESS is needed to share the preferences cross processes.
			preference = getSharedPreferences(servicePrefsName, Context.MODE_MULTI_PROCESS);
		} else {
			preference = getSharedPreferences(servicePrefsName, Context.MODE_PRIVATE);
		}
		return preference;
	}


	/**
	 * =====================================
	 * Internal classes
	 * =====================================
	 */

	// Wrapping class for the audio focus change listener
	public class AudioFocusChangeListenerListenerWrapper implements InvocationHandler {
		@Override
		public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
			// toString is answered with the wrapper's own toString.
			String method_name = m.getName();
			if ("toString".equals(method_name)) {
				return toString();
			}
			if ("onAudioFocusChange".equals(method_name)) {
				{
					int focusChange = DataUtils.getIntValue(args[0]);
					// Focus loss goes through the outside-event path, so it stops playback only if
					// something is playing.
					if (android.media.AudioManager.AUDIOFOCUS_LOSS == focusChange) {
						OutsideEventRequiringPlaybackStop__Started();
					}
				}
				return true;
			}
			return null;
		}
	}

	public class FileDLTask implements Runnable {
		public final String fileUrl;
		public final boolean bUseCache;
		public final boolean bPingOnly;

		public FileDLTask(String _fileUrl, boolean _bUseCache, boolean _bPingOnly) {
			fileUrl = _fileUrl;
			bUseCache = _bUseCache;
			bPingOnly = _bPingOnly;
		}

		/**
		 * Runs on a pool thread, so its completion broadcast comes from that thread. Pings leave
		 * downloadOK at -1 and broadcast nothing; a download result of 0 is reported as success
		 * and any other value except -1 as failure.
		 */
		public void run() {
			int downloadOK = -1;
			if(bPingOnly){
				HttpUtils.PINGUrl(fileUrl);
			}else{
				downloadOK = RadioactiveCacheManager.DownloadFile(fileUrl, bUseCache);
			}

			if (downloadOK != -1) {
				callbacks_mgr.broadcastFileDownloadOperationCompleted(fileUrl, downloadOK == 0);
			}
		}
	}

	/**
	 * One handler instance serves every proxy listener created in playStation.
	 */
	private final AudioFocusChangeListenerListenerWrapper onAudioFocusChangeListenerWrapper = new AudioFocusChangeListenerListenerWrapper();

	static final int MUSIC_META_HISTORY_SIZE = 10;

	/**
	 * 1 * 60 * 1000 = 60000 ms of idleness with no client before the poller calls stopSelf.
	 */
	static final int IDLE_TIMEOUT_BEFORE_DESTROY = 1 * 60 * 1000;
}
