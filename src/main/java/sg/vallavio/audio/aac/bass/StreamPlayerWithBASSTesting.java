/*
 * Plays an internet radio stream through the BASS audio library on Android, choosing the AAC, Opus
 * or generic BASS opener from the station's stream format. The constructor initialises BASS and
 * builds a buffer poll. openStreamUrlThread then opens the URL on a background thread, and once
 * the download buffer is full or the connection has closed, the poll reads metadata and starts
 * playback. Metadata syncs turn Shoutcast tags into song details and pass ad markers to the
 * Adswizz parser. A timer checks the connection every 10 s, and when the connection is dead a
 * recovery timer reopens the stream while the network is up.
 */
package sg.vallavio.audio.aac.bass;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;

import com.un4seen.bass.BASS;
import com.un4seen.bass.BASSOPUS;
import com.un4seen.bass.BASS_AAC;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import sg.vallavio.adswizz.AdswizzProcessor;
import sg.vallavio.app.common.RadioactiveApp;
import sg.vallavio.audio.AbstractMusicPlayer;
import sg.vallavio.audio.AudioCoreEventsManager;
import sg.vallavio.audio.MusicMeta;
import sg.vallavio.audio.MusicStation;
import sg.vallavio.audio.MusicStreamFormat;
import sg.vallavio.utils.StringUtils;

/**
 * Holds one BASS stream handle at a time in audioOutStream, and the buffer poll, the syncs, the
 * checker and die all act on whichever handle was stored last.
 */
public class StreamPlayerWithBASSTesting extends AbstractMusicPlayer {

	// //////////////////////////////////////////////////////////////////
	// -- Constants
	// //////////////////////////////////////////////////////////////////
	public final static String STREAM_URL_JSON = "StreamUrl='%7B";
	/**
	 * The processMetadata code searches for this marker anywhere in the metadata string, and its
	 * presence sends that metadata to the Adswizz parser.
	 */
	public final static String STREAM_ADSWIZZ = "adw_ad='true'";
	public final static String STREAM_TITLE = "StreamTitle=";
	/**
	 * This prefix is stripped from the decoded StreamUrl field before JSON parsing, and
	 * STREAM_URL_JSON itself starts with it.
	 */
	public final static String STREAM_URL = "StreamUrl=";
	/**
	 * Captured once by the constructor and passed to every OpenStreamUrl, so reopens during
	 * recovery use the same format and URL.
	 */
	private MusicStreamFormat streamFormatToPlay = null;
	private String streamUrlToPlay = null;

	// //////////////////////////////////////////////////////////////////
	// -- Variables
	// //////////////////////////////////////////////////////////////////
	private long listenerInstanceCode;
	/**
	 * A Handler built with no looper argument binds to the constructing thread's looper, so the
	 * buffer poll runs on that thread, and the constructor must run on a thread that has a looper.
	 */
	private Handler mHandler = new Handler();
	private Runnable timer = null;
	private boolean schedulerStarted = false;
	private boolean recoveryStarted = false;

	private StreamStatusChecker streamStatusChecker = null;
	private StreamRecovery streamRecovery = null;
    private Context context;

    // //////////////////////////////////////////////////////////////////
	// -- BASS
	// //////////////////////////////////////////////////////////////////
	protected int audioOutStream;
	/**
	 * Each open raises this counter under lock, and an open whose number no longer equals req
	 * after it creates its stream discards that stream.
	 */
	private int req; // request number/counter
	private Object lock = new Object();

	// //////////////////////////////////////////////////////////////////
	// -- Constructor
	// //////////////////////////////////////////////////////////////////
	public StreamPlayerWithBASSTesting(Context context, MusicStation station, String streamUrl, long _listenerInstanceCode, boolean bUserAction) {
		super(station, streamUrl, _listenerInstanceCode, bUserAction);

		// Fields are set only when BASS initialises or was already initialised. Otherwise context,
		// the poll and both helpers stay null.
		if (LoadBASSLibrary()) {
			this.context = context;
            listenerInstanceCode = _listenerInstanceCode;

			streamFormatToPlay = station.getStream().format;
			streamUrlToPlay = streamUrl;

			// Sets the HTTP user agent for stream requests and a pre-buffer of 0, so stream
			// creation does not wait for data and the poll below tracks buffering instead.
			BASS.BASS_SetConfigPtr(BASS.BASS_CONFIG_NET_AGENT, RadioactiveApp.shared.getDeviceUserAgent());
			BASS.BASS_SetConfig(BASS.BASS_CONFIG_NET_PREBUF, 0);
			timer = new Runnable() {

				@Override
				public void run() {

					// For example, a BUFFER position of 48000 over an END position of 96000 gives
					// 50, which is reported and then polled again in 50 ms. Only 100 passes the >
					// 99 test.
					long progress = BASS.BASS_StreamGetFilePosition(audioOutStream, BASS.BASS_FILEPOS_BUFFER) * 100 / BASS.BASS_StreamGetFilePosition(audioOutStream, BASS.BASS_FILEPOS_END); // percentage
					// of
					// buffer
					// filled
					AudioCoreEventsManager.updateAudioBufferStatus(listenerInstanceCode, (int)progress);
					if (progress > 99 || BASS.BASS_StreamGetFilePosition(audioOutStream, BASS.BASS_FILEPOS_CONNECTED) == 0) { // full
						// or connection
						// died

						processMetadata();
						// Metadata is read before the syncs are set, so the first song is
						// published even though no change event has fired yet.
						doPlayStream();
					} else { // still buffering
						mHandler.postDelayed(this, 50L);
					}

				}
			};

			// Both helpers are created once per player and share its handle and flags through the
			// outer instance.
			if (streamStatusChecker == null)
				streamStatusChecker = new StreamStatusChecker();

			if (streamRecovery == null)
				streamRecovery = new StreamRecovery();
		}
	}

	// //////////////////////////////////////////////////////////////////
	// -- Methods
	// //////////////////////////////////////////////////////////////////

	private void doPlayStream() {
		// The syncs are registered on every start, including restarts on a new handle from
		// recovery.
		BASS.BASS_ChannelSetSync(audioOutStream, BASS.BASS_SYNC_META, 0, metaSyncCallback, 0); // Shoutcast
		BASS.BASS_ChannelSetSync(audioOutStream, BASS.BASS_SYNC_OGG_CHANGE, 0, metaSyncCallback, 0); // Icecast/OGG
		// when the end of the stream is reached.
		BASS.BASS_ChannelSetSync(audioOutStream, BASS.BASS_SYNC_END, 0, EndSync, 0);

		BASS.BASS_ChannelPlay(audioOutStream, false); // start it

		// This inherited flag marks the player as ready, and processMetadata also sets it.
		bIsReady = true;

		AudioCoreEventsManager.updateAppStatus(listenerInstanceCode, RadioactiveApp.StringRes.Audio__StreamReady);
		reportStreamStarted();

		// The stream plays again, so a running recovery ends here, before its next run reopens it.
		if (recoveryStarted)
			streamRecovery.stopStreamRecovery();

		// The channel state is read once here and captured by the checker's task, which keeps
		// switching on that value rather than on a fresh read.
		if (!schedulerStarted)
			streamStatusChecker.startStreamStatusChecker(BASS.BASS_ChannelIsActive(audioOutStream));

	}

	/**
	 * Each call starts a new thread, and when calls overlap, req ensures that only the newest open
	 * keeps its stream.
	 */
	public void openStreamUrlThread() {
		new Thread(new OpenStreamUrl(streamFormatToPlay, streamUrlToPlay)).start();
	}

	@Override
	public void die(boolean bUserAction) {
		reportStreamStopped();
		bIsReady = false;

		// The checker reads this flag to log a stop as either user-requested or automatic.
		bStopFromUserAction = bUserAction;

		// A stop while buffering ends the buffer poll too, so it cannot start the freed stream.
		if (timer != null)
			mHandler.removeCallbacks(timer);

		// Checker and recovery stop on every stop: the stopped player is dropped, so a recovery left
		// running would reopen and play its stream beside the next player's.
		if (streamStatusChecker != null)
			streamStatusChecker.stopStreamStatusChecker();

		if (streamRecovery != null)
			streamRecovery.stopStreamRecovery();

		BASS.BASS_ChannelStop(audioOutStream);
		BASS.BASS_StreamFree(audioOutStream);

		// BASS_Free shuts down the whole library, so the next player must initialise it again
		// through LoadBASSLibrary.
		BASS.BASS_Stop();
		BASS.BASS_Free();

	}

	/**
	 * Initializes the BASS output device
	 */
	public static boolean LoadBASSLibrary() {
		// Initialize audio
		if (!BASS.BASS_Init(-1, 44100, 0)) {

			// Device -1 is the default output at 44100 Hz. Only a failed init reaches this point.
			// BASS_ERROR_ALREADY counts as success, so a library that is already initialised is
			// reused, and every other code is logged and returns false.
			int iError = BASS.BASS_ErrorGetCode();
			Log.i("XXX", "BASS Error > " + iError);
			switch (iError) {
			case BASS.BASS_ERROR_MEM:
				Log.e(RadioactiveApp.LOG_TAG, "Audio > Insufficient Memory");
				break;
			case BASS.BASS_ERROR_DX:
				Log.e(RadioactiveApp.LOG_TAG, "Audio > Missing DX or ALSA");
				break;
			case BASS.BASS_ERROR_DEVICE:
				Log.e(RadioactiveApp.LOG_TAG, "Audio > Invalid Device");
				break;
			case BASS.BASS_ERROR_DRIVER:
				Log.e(RadioactiveApp.LOG_TAG, "Audio > Missing Device Driver");
				break;
			case BASS.BASS_ERROR_FORMAT:
				Log.e(RadioactiveApp.LOG_TAG, "Audio > Not Supported Format");
				break;
			case BASS.BASS_ERROR_NO3D:
				Log.e(RadioactiveApp.LOG_TAG, "Audio > Missing 3D Support");
				break;
			case BASS.BASS_ERROR_ALREADY:
				Log.e(RadioactiveApp.LOG_TAG, "Audio > Already Initialized");
				return true;				
			default:
				Log.e(RadioactiveApp.LOG_TAG, "Audio > Unknown Error");
				break;

			}
			return false;
		}

		return true;
	}

	/**
	 * Releases BASS without stopping or freeing any stream handle.
	 */
	public static void FreeResources() {
		BASS.BASS_Free();
	}

	/**
	 * A sync is set when the end of the stream is reached.
	 */
	private BASS.SYNCPROC EndSync = new BASS.SYNCPROC() {
		public void SYNCPROC(int handle, int channel, int data, Object user) {
		}
	};

	/**
	 * A sync is set whenever stream title update
	 */
	private BASS.SYNCPROC metaSyncCallback = new BASS.SYNCPROC() {
		public void SYNCPROC(int handle, int channel, int data, Object user) {

			processMetadata();

		}
	};

	/**
	 * Every stream create call receives this callback with the request number as user data, and
	 * its body ignores the downloaded bytes.
	 */
	private BASS.DOWNLOADPROC streamDownloadCallback = new BASS.DOWNLOADPROC() {
		public void DOWNLOADPROC(ByteBuffer buffer, int length, Object user) {

		}
	};

	/**
	 * processes and analyses the stream title info retrieved
	 */
	private void processMetadata() {

		// The tags are read from whichever handle is currently stored, which is also how the sync
		// callback reaches this method.
		bIsReady = true;
		Object synctags = null;

		synctags = BASS.BASS_ChannelGetTags(audioOutStream, BASS.BASS_TAG_META);

		if (synctags != null && (synctags instanceof String)) {

			Map<String, String> songValues = new HashMap<>();

			String meta = (String) synctags;
			Log.i("Stream", meta);

			// Example: "StreamTitle='A - B';StreamUrl='...';" splits into the title at index 0 and
			// StreamUrl at index 1. Strings of 15 characters or fewer, or with no second field,
			// are ignored.
			if (meta.length() > 15) {

				String[] songInfo = meta.split(";");

				if (songInfo.length > 1) {

					// This branch runs whenever the second field starts with STREAM_URL_JSON, with
					// or without the ad marker. It publishes the song and then gives the full
					// metadata to Adswizz.
					if (songInfo[1].startsWith(STREAM_URL_JSON) && (meta.contains(STREAM_ADSWIZZ) || !meta.contains(STREAM_ADSWIZZ))) {



						if (!StringUtils.IsNullOrEmpty(songInfo[1]) && songInfo[1].startsWith(STREAM_URL)) {


							// URL-decodes the field and removes every single quote and the
							// StreamUrl= prefix. The remainder is parsed as a JSON object whose
							// current_song object supplies id, artist, track and coverUrl.
							String streamUrlJSON = StringUtils.URLDecode(songInfo[1]).replace("'", "").replace(STREAM_URL, "");

							try {

								JSONObject streamJSON = new JSONObject(streamUrlJSON).getJSONObject("current_song");

								// A missing key yields optString's empty string, and each value
								// passes through NullIfEmpty before it goes into MusicMeta.
								songValues.put("song-id", StringUtils.NullIfEmpty(streamJSON.optString("id")));
								songValues.put("artist", StringUtils.NullIfEmpty(streamJSON.optString("artist")));
								songValues.put("title", StringUtils.NullIfEmpty(streamJSON.optString("track")));
								songValues.put("cover-url", StringUtils.NullIfEmpty(streamJSON.optString("coverUrl")));

								MusicMeta songMeta = new MusicMeta(songValues);
								AudioCoreEventsManager.updateMetaData(listenerInstanceCode, songMeta);

							} catch (JSONException e) {
								// A malformed object or a missing current_song only prints a
								// trace, so no song metadata is sent, but the Adswizz call below
								// still runs.
								e.printStackTrace();
							}
						}

						initiateAdswizz(meta);
					} else if (!songInfo[1].startsWith(STREAM_URL_JSON) && meta.contains(STREAM_ADSWIZZ)) { //Adswizz hookup available only
						initiateAdswizz(meta);
					}

				}
			}
		}
	}

	private void initiateAdswizz(String meta) {
		AdswizzProcessor.parseIcyMeta(meta, listenerInstanceCode, mHandler);
	}


	/**
	 * Runs on its own thread. It frees the current handle, creates a new one with the opener for
	 * the format, and keeps it only if no newer open began in the meantime.
	 */
	private class OpenStreamUrl implements Runnable {

		private MusicStreamFormat streamFormat;
		private String streamUrl;

		public OpenStreamUrl(MusicStreamFormat streamFormat, String streamUrl) {
			this.streamFormat = streamFormat;
			this.streamUrl = streamUrl;
		}

		public void run() {

			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

			int n;
			synchronized (lock) { // make sure only 1 thread at a time can
				// do the following
				n = ++req; // increment the request counter for this request
			}

			// free old stream
			BASS.BASS_ChannelStop(audioOutStream);
			// On the first open the stored handle is still the default 0.
			BASS.BASS_StreamFree(audioOutStream);
			// Created into a local, so an open that overlaps a newer one never touches that open's handle.
			final int stream;
			switch (streamFormat) {
			case AAC:
				// The request number n is passed as user data, which tags the stream with the open
				// that created it.
				stream = BASS_AAC.BASS_AAC_StreamCreateURL(streamUrl, 0, BASS.BASS_STREAM_STATUS, streamDownloadCallback, n);
				break;
			case OPUS:
				stream = BASSOPUS.BASS_OPUS_StreamCreateURL(streamUrl, 0, BASS.BASS_STREAM_STATUS, streamDownloadCallback, n);
				break;
			default:
				stream = BASS.BASS_StreamCreateURL(streamUrl, 0, BASS.BASS_STREAM_STATUS, streamDownloadCallback, n); // open URL
				break;
			}
			// Example: opens A and B take n=1 and n=2. If A finishes creating last, req is 2, so A
			// frees its own stream and returns, and B's handle stays.
			synchronized (lock) {
				if (n != req) { // there is a newer request,
					if (stream != 0)
						BASS.BASS_StreamFree(stream); // free this stream
					return; // and abort
				}
				audioOutStream = stream;
			}

			if (audioOutStream == 0) { // failed to open

				// Reached only by the newest open when its create call returned 0, and the error
				// code is read on this same thread.
				int err = BASS.BASS_ErrorGetCode();
				switch (err) {
				case BASS.BASS_ERROR_FILEFORM:
					Log.e(RadioactiveApp.LOG_TAG, "Audio > Unsupported File Format");
					break;
				case BASS.BASS_ERROR_INIT:
					Log.e(RadioactiveApp.LOG_TAG, "Audio > Need Init Audio");
					break;
				case BASS.BASS_ERROR_FORMAT:
					Log.e(RadioactiveApp.LOG_TAG, "Audio > Invalid Format");
					break;
				case BASS.BASS_ERROR_MEM:
					Log.e(RadioactiveApp.LOG_TAG, "Audio > Memory Error");
					break;
				case BASS.BASS_ERROR_SPEAKER:
					Log.e(RadioactiveApp.LOG_TAG, "Audio > Invalid Speakers");
					break;
				default:
					Log.e(RadioactiveApp.LOG_TAG, "Audio > Unknown ErrorBASS Error Code >" + err);

				}

				// No poll is posted after a failure, so this attempt starts neither playback nor
				// the checker. A running recovery timer still tries again.
				AudioCoreEventsManager.updateAppStatus(listenerInstanceCode, RadioactiveApp.StringRes.Audio_PCM__errSetupPlayer);

			} else {
				// Playback starts from the handler's thread, in doPlayStream, once the poll sees a
				// full buffer or a closed connection.
				mHandler.postDelayed(timer, 50L); // wait for buffer to fill

			}
		}
	};


	/**
	 * Runs a fixed-rate timer that first fires after 10 s and then every 10 s, and it tests one
	 * captured channel state.
	 */
	private class StreamStatusChecker
			{

		private Timer statusCheckTimer;

			public StreamStatusChecker(){}

		public void startStreamStatusChecker(final int _status) {
			schedulerStarted = true;
			// Any earlier timer is cancelled before a new one is made, so only one checker timer
			// is scheduled at a time.
			stopStreamStatusChecker();
			statusCheckTimer = new Timer();
			TimerTask checkerTask = new TimerTask() {

				@Override
				public void run() {


						// Only the PLAYING case acts. Paused and stalled do nothing, and stopped
						// only logs.
						switch (_status) {

							case BASS.BASS_ACTIVE_PAUSED:
						break;
							case BASS.BASS_ACTIVE_STOPPED:
								if (bStopFromUserAction)
									Log.i("Buffer", "Stream stopped as user requested..");
								else
									Log.e("Buffer", "Stream stopped automatically..");
						break;
							case BASS.BASS_ACTIVE_PLAYING:




								// A connected value of 1 means the download is live, so any
								// running recovery is stopped. A value of 0 means it ended, so the
								// code reports stopped, stops this checker and starts recovery.
								if (BASS.BASS_StreamGetFilePosition(audioOutStream, BASS.BASS_FILEPOS_CONNECTED) == 1) {
									if (streamRecovery != null && recoveryStarted) {
										streamRecovery.stopStreamRecovery();
									}
								} else if (BASS.BASS_StreamGetFilePosition(audioOutStream, BASS.BASS_FILEPOS_CONNECTED) == 0) {

									reportStreamStopped();
									// Cancelling its own timer from inside the task stops any
									// later runs.
									streamStatusChecker.stopStreamStatusChecker();
									Log.e("Buffer", "Connection to Stream is dead...Starting recovery Process");
									if (streamRecovery != null)
										streamRecovery.startStreamRecovery();

								}

						break;
							case BASS.BASS_ACTIVE_STALLED:

								 break;

				}


				}

			};
			statusCheckTimer.scheduleAtFixedRate(checkerTask, 10000, 10000);
		}

		/**
		 * With no timer yet this does nothing and leaves the flag unchanged.
		 */
		public void stopStreamStatusChecker() {

			if (statusCheckTimer != null) {
				statusCheckTimer.cancel();
				statusCheckTimer.purge();
				schedulerStarted = false;
			}
		}

	}

	private class StreamRecovery {

		private Timer recoveryTimer;

			/**
			 * Like the checker, it cancels any earlier timer first, so only one recovery timer is
			 * scheduled.
			 */
			public void startStreamRecovery(){

			recoveryStarted = true;
			stopStreamRecovery();
			recoveryTimer = new Timer();

			TimerTask recoveryTask = new TimerTask() {

				@Override
				public void run() {

					// Checks connectivity on the Timer thread, and it relies on context, which the
					// constructor sets only after BASS initialised.
					ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

					NetworkInfo ni = cm.getActiveNetworkInfo();
					final boolean isConnected = ni != null && ni.isConnectedOrConnecting();

					if (isConnected) {
						Log.i("Buffer", "BASS Lib : Device Network isConnected");
						// Each connected run starts an open, req makes any earlier open still in
						// progress discard its stream, and doPlayStream ends recovery once a
						// stream plays.
						openStreamUrlThread();

					} else {
						Log.e("Buffer", "BASS Lib : Device Network Not Connected");
					}
				}
			};

			// Runs at once, then every 10 s until a reopened stream plays again. Each run with
			// network opens the stream again on a new thread.
			recoveryTimer.scheduleAtFixedRate(recoveryTask, 0, 10000);

		}

		/**
		 * Called from doPlayStream, the checker and die. With no timer yet it only returns.
		 */
		public void stopStreamRecovery() {

			if (recoveryTimer != null) {
				recoveryTimer.cancel();
				recoveryTimer.purge();
				recoveryStarted = false;
			}


		}
	}


}
