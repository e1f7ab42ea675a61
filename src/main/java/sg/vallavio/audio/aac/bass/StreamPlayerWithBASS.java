package sg.vallavio.audio.aac.bass;

import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.Log;

import com.un4seen.bass.BASS;
import com.un4seen.bass.BASSOPUS;
import com.un4seen.bass.BASS_AAC;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import sg.vallavio.adswizz.AdswizzProcessor;
import sg.vallavio.app.common.RadioactiveApp;
import sg.vallavio.audio.AbstractMusicPlayer;
import sg.vallavio.audio.AudioCoreEventsManager;
import sg.vallavio.audio.MetaFetcher;
import sg.vallavio.audio.MusicMeta;
import sg.vallavio.audio.MusicStation;
import sg.vallavio.utils.ShutdownUtils;
import sg.vallavio.utils.StringUtils;

/**
 * BASS music stream player for AAC, Opus and other HTTP streams.
 */
public class StreamPlayerWithBASS extends AbstractMusicPlayer implements Runnable {

    protected boolean bIsPlaying;
	protected boolean bIsBuffering = true;
	protected long time_last_read;
	protected long time_last_write;
	protected long last_buffer_status_update;
	protected boolean bStreamShutdownRequested;
	protected int audioOutStream;
	protected long bytesInBuffer = 0;
	protected boolean bPitch;
	protected int flanger ;
	protected int reverb ;
	protected int phaser;
	Handler mHandler = null;
	public final static int MAX_AUDIO_FRAME_SIZE = 8192;
	public final static int BUFFER_STATUS_UPDATE = 10; // update buffer status every 10 ms
	public final static int kBufferingTooLongTimerInterval = 10000; // stop listening to stream after this many milliseconds of buffering for too long
	public final static int AUDIO_UPDATE_PERIOD = 100;
	public final static int AUDIO_UPDATE_SIZE = MAX_AUDIO_FRAME_SIZE;
	/**
	 * 44100 samples x 2 channels x 2 bytes = 176400 bytes per second, x 5 = 882000 bytes.
	 */
	public final static int AUDIO_INIT_BUFFER_SIZE = (44100 * 5 * 4); // 5 seconds of 44.1 kHz stereo 16-bit audio
	/**
	 * 16384 bytes, about 93 ms at 176400 bytes per second.
	 */
	public final static int AUDIO_MIN_BUFFER_LEVEL = (4 * 4096); // amount of bytes remaining in buffer before caller issues buffering event
	public final static int AUDIO_BUFFER_MS = 5000;
	/**
	 * 176400 bytes per second x 15 = 2646000 bytes.
	 */
	public final static int AUDIO_MAX_BUFFER_SIZE = (44100 * 15 * 4); // 15 seconds of 44.1 kHz stereo 16-bit audio

	long currentTime ;
	final long listenerInstanceCode;

	public final static String STREAM_TITLE = "StreamTitle=";
	public final static String STREAM_URL = "StreamUrl=";
	public final static String STREAM_URL_JSON = "StreamUrl='%7B";
	public final static String STREAM_ADSWIZZ = "adw_ad='true'";
	private MetaFetcher sharedMetaFetcher;

	Runnable onTimerBufferingTooLong = new Runnable() {
    	public void run() {
			Log.d(RadioactiveApp.LOG_TAG, "PCM Player > Buffering too long, force shutdown");
			AudioCoreEventsManager.forcedShutdownNotify(StreamPlayerWithBASS.this.listenerInstanceCode, RadioactiveApp.StringRes.Audio__errWritingPCMBuffer);
		}
    };

	final ShutdownUtils shutdown_utils = new ShutdownUtils();

    /**
     * Playing an HTTP stream with BassLib.
     * @param _station		Broadcasting Station Reference
     * @param streamUrl
     * @param _listenerInstanceCode
     * @param bUserAction
     */
    public StreamPlayerWithBASS(final MusicStation _station, final String streamUrl, final long _listenerInstanceCode, final boolean bUserAction) {
    	// make the call to the super class, it does some initial setup for us
    	super(_station, streamUrl, _listenerInstanceCode, bUserAction);
    	
    	this.listenerInstanceCode = _listenerInstanceCode;
    	bIsPlaying = false; // notify that we're not in playing state
    	bIsBuffering = true; // notify that we started the player and need to wait for data to stream in
    	time_last_read = 0; // assume no data has to be read
    	time_last_write = 0; // assume no data has been written yet
    	last_buffer_status_update = 0 ; // initial buffering time is 0 ms 
    	bStreamShutdownRequested = false ; // initially, we don't wait for shutdown

		BASS.BASS_INFO info = new BASS.BASS_INFO();
		BASS.BASS_GetInfo(info);

		// These settings are applied before the stream is created so the URL connection picks them
		// up.
		BASS.BASS_SetConfigPtr(BASS.BASS_CONFIG_NET_AGENT, RadioactiveApp.shared.getDeviceUserAgent());
		BASS.BASS_SetConfig(BASS.BASS_CONFIG_UPDATEPERIOD, AUDIO_UPDATE_PERIOD);
		// No pre-buffering before the create call returns, so playback starts as soon as data
		// arrives.
		BASS.BASS_SetConfig(BASS.BASS_CONFIG_NET_PREBUF, 0);
		BASS.BASS_SetConfig(BASS.BASS_CONFIG_BUFFER, AUDIO_BUFFER_MS);


		switch (_station.getStream().format) {
			case AAC:
				audioOutStream = BASS_AAC.BASS_AAC_StreamCreateURL(streamUrl, 0, BASS.BASS_STREAM_STATUS, StreamDownloadCallback, null);
				break;
			case OPUS:
				audioOutStream = BASSOPUS.BASS_OPUS_StreamCreateURL(streamUrl, 0, BASS.BASS_STREAM_STATUS, StreamDownloadCallback, null);
				break;
			default:
				audioOutStream = BASS.BASS_StreamCreateURL(streamUrl, 0, BASS.BASS_STREAM_STATUS, StreamDownloadCallback, null);
				break;
		}


		if (audioOutStream == 0) Log.d("FUL", "AAC Init did not produce stream");

		bPitch = false;
		flanger = 0;
		reverb = 0; // Effects handles
		phaser =  0;

		if (audioOutStream == 0){
			int errorCode = BASS.BASS_ErrorGetCode();
			Log.i("XXX", "BASS ERROR >> " + errorCode);
			switch (errorCode) {
				case BASS.BASS_ERROR_FORMAT:
					Log.e(RadioactiveApp.LOG_TAG, "Audio > Invalid Format");
					break;
				case BASS.BASS_ERROR_INIT:
					Log.e(RadioactiveApp.LOG_TAG, "Audio > Need Init Audio");
					break;
				case BASS.BASS_ERROR_SPEAKER:
					Log.e(RadioactiveApp.LOG_TAG, "Audio > Invalid Speakers");
					break;
				case BASS.BASS_ERROR_MEM:
					Log.e(RadioactiveApp.LOG_TAG, "Audio > Memory Error");
					break;
				default:
					Log.e(RadioactiveApp.LOG_TAG, "Audio > Unknown Error");
					break;
			}
			// report setup error; with no stream there is nothing to play or report as started
			AudioCoreEventsManager.updateAppStatus(this.listenerInstanceCode, RadioactiveApp.StringRes.Audio_PCM__errSetupPlayer);
			return;
		}

    	BASS.BASS_ChannelSetSync(audioOutStream, BASS.BASS_SYNC_META, 0, StreamSyncCallback, null); // Shoutcast sync

		BASS.BASS_ChannelPlay(audioOutStream, false); // play it!

    	bIsReady = true;
		AudioCoreEventsManager.updateAppStatus(listenerInstanceCode, RadioactiveApp.StringRes.Audio__StreamReady);
		StreamPlayerWithBASS.this.reportStreamStarted();
		// Runs the sync handler once by hand so tags already present at connection are handled
		// without waiting for the next metadata change.
		StreamSyncCallback.SYNCPROC(audioOutStream, 0, 0, null);

    	// mHandler stays null until this thread reaches run(), which is why stopBufferingTimer
    	// checks for null.
    	new Thread(this).start();
    }

	private final BASS.STREAMPROC StreamCallback = new BASS.STREAMPROC() {
		public int STREAMPROC(int handle, ByteBuffer buffer, int length, Object user){
			return BASS.BASS_StreamPutData(audioOutStream, buffer, length);
		}
	};

	private final BASS.DOWNLOADPROC StreamDownloadCallback =  new BASS.DOWNLOADPROC() {
		@Override
		public void DOWNLOADPROC(ByteBuffer buffer, int length, Object user) {
			// A non-positive reading from aux__getBufferStatus falls back to summing the
			// downloaded chunk lengths; a positive reading replaces the running count.
			long queuedBytes ;
			queuedBytes = aux__getBufferStatus() ;
			if (queuedBytes <= 0)
				bytesInBuffer += length ;
			else
				bytesInBuffer = queuedBytes ;

			if (time_last_write == 0) time_last_write = System.currentTimeMillis() ;
			if (!bStreamShutdownRequested) {
				// Hysteresis: buffering starts at 16384 bytes or fewer and only ends at 882000 or
				// more, so the state does not flip on every small download chunk.
				if ((!bIsBuffering) && (bytesInBuffer <= AUDIO_MIN_BUFFER_LEVEL)) {
					bIsBuffering = true;
					updateBufferStatusIfNeeded(bIsBuffering);
					startBufferingTimer(); // start a timer that counts how many ms we're buffering for
				}
				updateBufferStatusIfNeeded(bIsBuffering);
				if (bIsBuffering && (bytesInBuffer >= AUDIO_INIT_BUFFER_SIZE)) {
					bIsBuffering = false;
					stopBufferingTimer(); // stop listening to timer for buffering
				}
			}
		}
	};

	private final BASS.SYNCPROC StreamSyncCallback =  new BASS.SYNCPROC() {
		@Override
		public void SYNCPROC(int handle, int channel, int data, Object user) {
			final Object tag = BASS.BASS_ChannelGetTags(audioOutStream, BASS.BASS_TAG_META);
			if (tag instanceof String) {
				Map<String,String> songValues = new HashMap<>();
				final String meta =((String)tag);
				Log.i("Stream", meta);

                // Metadata of 15 characters or fewer counts as empty, e.g. "StreamTitle='';" is
                // exactly 15 (12 + 2 + 1), so a blank title clears the displayed song.
                if(meta.length() <= 15){
                    StreamPlayerWithBASS.this.notifyEmptyMetadata();
                }
                else
                {
					// Only the second ';'-separated field is inspected, and only when there are at
					// least two.
					String[] songInfo = meta.split(";");

					if(songInfo.length > 1){
						if(songInfo[1].startsWith(STREAM_URL_JSON) && (meta.contains(STREAM_ADSWIZZ) || !(meta.contains(STREAM_ADSWIZZ)))){
							if(!StringUtils.IsNullOrEmpty(songInfo[1]) && songInfo[1].startsWith(STREAM_URL)){
								// URL-decodes ("%7B" becomes "{"), strips every single quote and
								// the "StreamUrl=" prefix, leaving the bare JSON object.
								final String streamUrlJSON = StringUtils.URLDecode(songInfo[1]).replace("'", "").replace(STREAM_URL, "");

								try {
									// A missing "current_song" object throws JSONException; it is
									// only logged, no metadata is sent, and the Adswizz call below
									// still runs.
									JSONObject streamJSON = new JSONObject(streamUrlJSON).getJSONObject("current_song");

									// optString yields an empty string for an absent key, so
									// missing fields reach NullIfEmpty instead of throwing.
									songValues.put("song-id", StringUtils.NullIfEmpty(streamJSON.optString("id")));
									songValues.put("artist", StringUtils.NullIfEmpty(streamJSON.optString("artist")));
									songValues.put("title", StringUtils.NullIfEmpty(streamJSON.optString("track")));
									songValues.put("cover-url", StringUtils.NullIfEmpty(streamJSON.optString("coverUrl")));

									final MusicMeta songMeta = new MusicMeta(songValues);
									AudioCoreEventsManager.updateMetaData(StreamPlayerWithBASS.this.listenerInstanceCode, songMeta);
								} catch (JSONException e) {
									e.printStackTrace();
								}

							}

							// The Adswizz processor receives the metadata on this path whether or
							// not it carries the ad flag.
							StreamPlayerWithBASS.this.initiateAdswizz(meta);
						}

						else if(!(songInfo[1].startsWith(STREAM_URL_JSON)) && meta.contains(STREAM_ADSWIZZ)){
							StreamPlayerWithBASS.this.initiateAdswizz(meta);
						}
						else{
							StreamPlayerWithBASS.this.notifyEmptyMetadata();
						}
					}
				}
			}
		}
	};
	
    /**
     * Releases all BASS resources.
     */
    public static void FreeResources() {
    	// Affects every BASS channel, not a single player.
    	BASS.BASS_Free();
    }
    
    @Override
    public void die(boolean bUserAction) {
        this.shutdown_utils.requestShutdown(false);

	    // The shutdown flag is set first so the download callback stops changing buffering state
	    // while the stream is torn down.
	    bStreamShutdownRequested = true;
    	bIsPlaying = false;
		reportStreamStopped();
		// pause output
		BASS.BASS_ChannelPause(audioOutStream);
		// stop accepting events
		BASS.BASS_ChannelStop(audioOutStream); // Unbind events
		// free the stream
		BASS.BASS_StreamFree(audioOutStream);
		// free timer
		stopBufferingTimer();
		// end the worker thread, so run() marks shutdown done
		if (mHandler != null)
			mHandler.getLooper().quit();
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void finalize() throws Throwable {
    	BASS.BASS_ChannelStop(audioOutStream); // Unbind events
		BASS.BASS_StreamFree(audioOutStream); // Free Pointers
		// Only this player's stream: the output device is shared with any newer player.
    	super.finalize();
    }
    
    /**
     * Starts or pauses audio output
     * @param bDoPlay
     */
    void aux__audioTrackPlay(boolean bDoPlay) {
		// Acts only on a state change; repeated play or pause requests are no-ops.
		if (bDoPlay && !bIsPlaying) { // request to play and were not playing yet
			// Tags are only logged here; falls back to ICY headers when no Shoutcast metadata
			// exists.
			Object ptr  = BASS.BASS_ChannelGetTags(audioOutStream, BASS.BASS_TAG_META); // Shoutcast metadata
			if (ptr == null) // tag returns null, try ICY headers
				ptr = BASS.BASS_ChannelGetTags(audioOutStream, BASS.BASS_TAG_ICY);

			if (ptr != null) {
				Log.d("FUL", ptr.toString());
			}

			if (BASS.BASS_ChannelPlay(audioOutStream, false)) { // successfully requested audio player to play
				bIsPlaying = true;
				AudioCoreEventsManager.updateAppStatus(listenerInstanceCode, 0);
			}
			else {
				AudioCoreEventsManager.forcedShutdownNotify(listenerInstanceCode, RadioactiveApp.StringRes.Audio_PCM__errPlayFail);
				// failed to start playing
				int errorCode = BASS.BASS_ErrorGetCode();
				Log.e(RadioactiveApp.LOG_TAG, "BASS > Couldnt start Audio output. Error code="+errorCode);
				
		    	String error = "Unknown Error" ;
		    	switch (errorCode) {
		    		case BASS.BASS_ERROR_BUFLOST: error = "Init Error" ; break;
		    		case BASS.BASS_ERROR_HANDLE: error = "Invalid Channel" ; break;
		    		case BASS.BASS_ERROR_START: error = "Output is paused/stopped" ; break;
		    		case BASS.BASS_ERROR_DECODE: error = "Unplayable Decoding Channel" ; break;
		    		case BASS.BASS_ERROR_NOHW: error = "No Hardware Voices" ; break;
		    	}
		    	Log.e(RadioactiveApp.LOG_TAG, "Audio > "+error); 
			}
		}
		else if ((!bDoPlay) && bIsPlaying) {
			if (BASS.BASS_ChannelPause(audioOutStream)) { // successfully requested pause to the player
				bIsPlaying = false; // flip flag
			}
			else {
				int errorCode = BASS.BASS_ErrorGetCode();
				Log.w(RadioactiveApp.LOG_TAG, "BASS > Couldnt pause Audio output. Error code="+errorCode);
			}
		}

    }
	
    /**
     * Returns the amount of data queued in the stream buffer
     */
    int aux__getBufferStatus() {
    	float length = BASS.BASS_StreamGetFilePosition(audioOutStream, BASS.BASS_FILEPOS_END); // file length
    	float buffer = BASS.BASS_StreamGetFilePosition(audioOutStream, BASS.BASS_FILEPOS_BUFFER); // amount buffered
    	float percentageFilled = 100.0f * buffer / length; // calculate the percentage


    	// A zero length adds no data and only returns the amount already queued; a failure returns
    	// -1, which the download callback treats as no reading.
    	return BASS.BASS_StreamPutData(audioOutStream, ByteBuffer.allocate(1), 0); // check the new buffer length
    }

    /**
     * Sends empty metadata to hide the current metadata
     */
    private void notifyEmptyMetadata(){
	Map<String, String> songValues = new HashMap<>();
        songValues.put("song-id", "");
        songValues.put("artist", "");
        songValues.put("title", "");
        songValues.put("cover-url", "");

        final MusicMeta songMeta = new MusicMeta(songValues);
        AudioCoreEventsManager.updateMetaData(listenerInstanceCode, songMeta);
    }
    
    private void updateBufferStatusIfNeeded(boolean bUpdateStringStatus) {
    	// Throttles status updates to at most one every 10 ms.
    	if (System.currentTimeMillis() - last_buffer_status_update >= BUFFER_STATUS_UPDATE) { // throttle buffer status updates
    		int audioBufferFilled, bufferPercentFilled ;
	    	audioBufferFilled = aux__getBufferStatus(); // get current buffer level
	    	// Measured against the 882000-byte initial target and rounded up, e.g. 441000 queued
	    	// gives 50 and 1 byte gives 1; values above 100 are possible.
	    	bufferPercentFilled = (int)Math.ceil((100.0f * audioBufferFilled / AUDIO_INIT_BUFFER_SIZE)); // round up
			if (bUpdateStringStatus) { // if requested, we update the current buffering progress to main thread
				AudioCoreEventsManager.updateAudioBufferStatus(listenerInstanceCode, bufferPercentFilled);
				if (bIsBuffering) { // we're still buffering, so we update the status
					AudioCoreEventsManager.updateAppStatus(listenerInstanceCode, RadioactiveApp.StringRes.Audio__Buffering, ""+bufferPercentFilled);
				}
				else {
					// Status 0 clears the buffering text once buffering has ended.
					AudioCoreEventsManager.updateAppStatus(listenerInstanceCode, 0);
				}
			}
	    	last_buffer_status_update = System.currentTimeMillis();
    	}
    }
    
    private void stopBufferingTimer() {
    	if (mHandler != null)
    		mHandler.removeCallbacks(onTimerBufferingTooLong);
    }
    
    private void startBufferingTimer() {
    	// Clearing any pending callback first keeps a single 10-second timeout outstanding.
    	stopBufferingTimer();
        mHandler.postDelayed(onTimerBufferingTooLong, kBufferingTooLongTimerInterval) ;
    }

    /**
     * Worker thread running the looper for the buffering timer and Adswizz handler
     */
    @Override
    public void run() {
		// Timer and Adswizz callbacks posted to mHandler run on this thread, at audio priority.
		Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
		Looper.prepare(); // initialize looper for current thread, threads don't have a default looper handler below
    	mHandler = new Handler();
        // Blocks until die() quits the looper; only then is shutdown marked done. A die() that came
        // before mHandler was set could not quit it, so the loop is then skipped.
        if (!this.shutdown_utils.isShutdownRequested())
            Looper.loop(); // Run looped queue
        this.shutdown_utils.setShutdownDone();
    }

	// Initializes BASS on the default output device
	public static boolean LoadBASSLibrary() {
		// -1 selects the default device; 44100 Hz matches the byte-size constants above.
		if (!BASS.BASS_Init(-1, 44100, 0)) {
			// Error initializing audio
			int errorCode = BASS.BASS_ErrorGetCode();
			switch (errorCode) {
				case BASS.BASS_ERROR_MEM:
					Log.e(RadioactiveApp.LOG_TAG, "Audio > Insufficient Memory");
					break;
				case BASS.BASS_ERROR_DEVICE:
					Log.e(RadioactiveApp.LOG_TAG, "Audio > Invalid Device");
					break;
				// Already initialized is treated as success.
				case BASS.BASS_ERROR_ALREADY:
					Log.e(RadioactiveApp.LOG_TAG, "Audio > Already Initialized");
					return true;
				case BASS.BASS_ERROR_FORMAT:
					Log.e(RadioactiveApp.LOG_TAG, "Audio > Not Supported Format");
					break;
				case BASS.BASS_ERROR_DRIVER:
					Log.e(RadioactiveApp.LOG_TAG, "Audio > Missing Device Driver");
					break;
				case BASS.BASS_ERROR_NO3D:
					Log.e(RadioactiveApp.LOG_TAG, "Audio > Missing 3D Support");
					break;
				case BASS.BASS_ERROR_DX:
					Log.e(RadioactiveApp.LOG_TAG, "Audio > Missing DX or ALSA");
					break;
				default:
					Log.e(RadioactiveApp.LOG_TAG, "Audio > Unknown Error");
			}
			return false;
		}

		return true;
	}

    private void initiateAdswizz(final String meta){
		AdswizzProcessor.parseIcyMeta(meta, this.listenerInstanceCode, mHandler);
    }
}
