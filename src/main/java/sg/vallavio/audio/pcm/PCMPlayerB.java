/*
 * Plays raw PCM bytes through a BASS push stream, holding playback until enough data is queued and
 * pausing it again when the queue runs empty. Callers feed data through writeToPCMBuffer, which
 * reads the queue level, switches between buffering and playing, and reports fill percentage and
 * status to AudioCoreEventsManager. Each instance starts its own thread whose Looper hosts
 * mHandler, and mHandler carries the buffering-too-long timer. LoadBASSLibrary has to succeed
 * before a player is built, because stream creation needs an initialized BASS. die() stops and
 * frees the stream and quits the looper, while FreeResources releases BASS as a whole.
 */
package sg.vallavio.audio.pcm;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.un4seen.bass.BASS;

import java.nio.ByteBuffer;

import sg.vallavio.app.common.RadioactiveApp;
import sg.vallavio.audio.AudioCoreEventsManager;
import sg.vallavio.utils.ShutdownUtils;

/**
 * PCMPlayer Class
 * 
 * Bass Implementation.
 */
public final class PCMPlayerB implements IPCMPlayer, Runnable {
	private BASS.STREAMPROC StreamCallback = new BASS.STREAMPROC() {
		@Override
		public int STREAMPROC(int handle, ByteBuffer buffer, int length, Object user) {
			return BASS.BASS_StreamPutData(audioOutStream, buffer, length);
		}
	};

	// PCM Player Configuration
	public static final int		AUDIO_INIT_BUFFER_SIZE		= 44100 * 2 * 10;
	public static final int		AUDIO_MAX_BUFFER_SIZE		= 2646000;

	public static final int		AUDIO_MIN_BUFFER_LEVEL		= 0;								// At or below this level, playback pauses and buffering restarts.

	public static final int		MAX_AUDIO_FRAME_SIZE		= (1024 * 8);
	public static final int		AUDIO_UPDATE_SIZE			= MAX_AUDIO_FRAME_SIZE;
	/**
	 * LoadBASSLibrary passes this to BASS as the playback buffer length in milliseconds, and
	 * passes AUDIO_UPDATE_PERIOD below as the update period in milliseconds.
	 */
	public static final int		AUDIO_BUFFER_MS				= 1000;
	public static final int		AUDIO_UPDATE_PERIOD			= 50;

	// Notification Constants
	public static final int		BUFFER_STATUS_UPDATE		= 10;								// Minimum interval (ms) between buffer status updates.

	/**
	 * Starts true, so the first writes only queue data and playback waits for the first fill; no
	 * timeout guards that first fill, because the buffering timer is started only when an underrun
	 * is detected.
	 */
	protected boolean				bIsBuffering				= true;
	protected boolean				bIsPlaying;

	protected boolean				bStreamShutdownRequested;
	/**
	 * Handle of the BASS push stream, or 0 when BASS_StreamCreate failed in the constructor.
	 */
	protected int audioOutStream;

	protected boolean bPitch;
	protected int flanger, reverb, phaser;

	/**
	 * Created in run() on the player thread, so timer callbacks run there; it stays null until
	 * that thread has started, which is why die() and stopBufferingTimer test it.
	 */
	Handler mHandler = null;
	protected long time_last_read, time_last_write;
	protected long last_buffer_status_update;
	final ShutdownUtils shutdown_utils = new ShutdownUtils();
	/**
	 * Passed with every AudioCoreEventsManager call so that status and shutdown notices are tied
	 * to this player's owner.
	 */
	final long listenerInstanceCode;

	/**
	 * Constructor
	 * 
	 */
	public PCMPlayerB(int sampleRateInHz, int channels, long _listenerInstanceCode)
	{
		listenerInstanceCode = _listenerInstanceCode;

		this.bIsPlaying = false;
		this.bIsBuffering = true;
		this.time_last_read = 0;
		this.time_last_write = 0;
		this.last_buffer_status_update = 0;
		this.bStreamShutdownRequested = false;
		// Push stream: data is supplied through BASS_StreamPutData
		this.audioOutStream = BASS.BASS_StreamCreate(sampleRateInHz, channels, 0, BASS.STREAMPROC_PUSH, null);

		bPitch = false;
		flanger = 0;
		reverb = 0;
		phaser = 0;

		// A failed creation is logged and reported as a setup error, but construction carries on
		// and the looper thread still starts.
		if (this.audioOutStream == 0) {
			int iError = BASS.BASS_ErrorGetCode();
			switch (iError) {
			case BASS.BASS_ERROR_MEM:
				Log.e(RadioactiveApp.LOG_TAG, "Audio > Memory Error");
				break;
			case BASS.BASS_ERROR_FORMAT:
				Log.e(RadioactiveApp.LOG_TAG, "Audio > Invalid Format");
				break;
			case BASS.BASS_ERROR_INIT:
				Log.e(RadioactiveApp.LOG_TAG, "Audio > Need Init Audio");
				break;
			case BASS.BASS_ERROR_SPEAKER:
				Log.e(RadioactiveApp.LOG_TAG, "Audio > Invalid Speakers");
				break;
			default:
				Log.e(RadioactiveApp.LOG_TAG, "Audio > Unknown Error");
				break;
			}
			AudioCoreEventsManager.updateAppStatus(listenerInstanceCode,
					RadioactiveApp.StringRes.Audio_PCM__errSetupPlayer);
		}

		// run() sets mHandler on the new thread, so mHandler may still be null for a short time
		// after the constructor returns.
		Thread thread = new Thread(this);
		thread.start();
	}

	/**
	 * Opens the default device (-1) at 44100 Hz and returns whether output can be used;
	 * BASS_ERROR_ALREADY also counts as success. In that already-initialized case the else branch
	 * is skipped, so this call does not reapply AUDIO_UPDATE_PERIOD and AUDIO_BUFFER_MS. Without a
	 * successful init, the constructor's BASS_StreamCreate fails with BASS_ERROR_INIT.
	 */
	public static boolean LoadBASSLibrary() {
		boolean bOK = true;
		if (!BASS.BASS_Init(-1, 44100, 0)) {
			int iError = BASS.BASS_ErrorGetCode();
			bOK = false;
			switch (iError) {
			case BASS.BASS_ERROR_DEVICE:
				Log.e(RadioactiveApp.LOG_TAG, "Audio > Invalid Device");
				break;
			case BASS.BASS_ERROR_ALREADY:
				Log.e(RadioactiveApp.LOG_TAG, "Audio > Already Initialized");
				bOK = true;
				break;
			case BASS.BASS_ERROR_DX:
				Log.e(RadioactiveApp.LOG_TAG, "Audio > Missing DX or ALSA");
				break;
			case BASS.BASS_ERROR_FORMAT:
				Log.e(RadioactiveApp.LOG_TAG, "Audio > Not Supported Format");
				break;
			case BASS.BASS_ERROR_MEM:
				Log.e(RadioactiveApp.LOG_TAG, "Audio > Insufficient Memory");
				break;
			case BASS.BASS_ERROR_DRIVER:
				Log.e(RadioactiveApp.LOG_TAG, "Audio > Missing Device Driver");
				break;
			case BASS.BASS_ERROR_NO3D:
				Log.e(RadioactiveApp.LOG_TAG, "Audio > Missing 3D Support");
				break;
			default:
				Log.e(RadioactiveApp.LOG_TAG, "Audio > Unknown Error");
				break;
			}
		} else {
			BASS.BASS_INFO bassInfo = new BASS.BASS_INFO();
			BASS.BASS_GetInfo(bassInfo);
			Log.i(RadioactiveApp.LOG_TAG, "Audio Default Properties : MinBuffer=" + bassInfo.minbuf + " / DefaultBuffer="
					+ BASS.BASS_GetConfig(BASS.BASS_CONFIG_BUFFER) + " / UpdatePeriod="
					+ BASS.BASS_GetConfig(BASS.BASS_CONFIG_UPDATEPERIOD));
			BASS.BASS_SetConfig(BASS.BASS_CONFIG_UPDATEPERIOD, AUDIO_UPDATE_PERIOD);
			BASS.BASS_SetConfig(BASS.BASS_CONFIG_BUFFER, AUDIO_BUFFER_MS);
		}
		return bOK;
	}

	/**
	 * Frees all BASS resources at once, so any stream still held by a live player stops working.
	 */
	public static void FreeResources() {
		BASS.BASS_Free();
	}

	@Override
	public void die() {
		// Shutdown is marked first so that run(), if it has not yet entered Looper.loop(), skips
		// the loop. bStreamShutdownRequested then turns later writeToPCMBuffer calls into no-ops
		// before the stream is freed.
		shutdown_utils.requestShutdown(false);
		this.bStreamShutdownRequested = true;
		this.bIsPlaying = false;
		BASS.BASS_ChannelPause(this.audioOutStream);
		BASS.BASS_ChannelStop(this.audioOutStream);
		BASS.BASS_StreamFree(this.audioOutStream);
		this.stopBufferingTimer();
		// Quits the player thread's looper, whichever thread calls, so run() signals shutdown done.
		if (mHandler != null)
			mHandler.getLooper().quit();
	}

	@Override
	protected void finalize() throws Throwable {
		// Releases the stream handle at collection time, which covers a player that was never
		// passed to die().
		BASS.BASS_ChannelStop(this.audioOutStream);
		BASS.BASS_StreamFree(this.audioOutStream);
		super.finalize();
	}

	public void writeToPCMBuffer(byte[] pcm) {
		this.writeToPCMBuffer(pcm, 0, pcm.length);
	}

	@Override
	public void writeToPCMBuffer(byte[] pcm, int offset, int sizeInBytes) {
		// Track last time data was written
		if (this.time_last_write == 0) {
			this.time_last_write = System.currentTimeMillis();
		}
		// Empty writes and writes after die() are ignored. The queue is measured before this
		// write, so an underrun, meaning a queue at or below AUDIO_MIN_BUFFER_LEVEL (0), sends the
		// player back into buffering: playback pauses and the 10-second timer starts.
		if ((sizeInBytes > 0) && !this.bStreamShutdownRequested) {
			int iQueuedBytes = this.aux__getBufferStatus();

			// Play Threshold: Buffered Time >= AUDIO_INIT_BUFFER_SIZE
			// Stop Threshold: Buffered Time <= AUDIO_MIN_BUFFER_LEVEL
			if (!this.bIsBuffering && (iQueuedBytes <= AUDIO_MIN_BUFFER_LEVEL)) {
				// Buffering too long handler
				this.bIsBuffering = true;
				this.aux__audioTrackPlay(false);
				this.startBufferingTimer();
			}
			// BASS_StreamPutData returns the number of bytes queued after this write, and that
			// count drives the play threshold below.
			iQueuedBytes = BASS.BASS_StreamPutData(this.audioOutStream, ByteBuffer.wrap(pcm, offset, sizeInBytes), sizeInBytes);

			// Percentage and status strings are sent only while buffering.
			this.updateBufferStatusIfNeeded(this.bIsBuffering);
			// Buffering ends once AUDIO_INIT_BUFFER_SIZE (882000 bytes) is queued. For example,
			// with 8192-byte writes into an empty queue, the 107th write leaves 876544 bytes, and
			// the 108th reaches 884736, which starts playback.
			if (this.bIsBuffering && (iQueuedBytes >= AUDIO_INIT_BUFFER_SIZE)) {
				this.bIsBuffering = false;
				this.stopBufferingTimer();
				Log.i(RadioactiveApp.LOG_TAG, "PCMPlayer> Cache has been refilled, buffering mode OFF - playback ON");
				this.aux__audioTrackPlay(true);
			}
		}
	}

	/**
	 * Calls BASS only when the request changes bIsPlaying, so repeating the current state does
	 * nothing. A failed start sends a forced-shutdown notice and logs the mapped BASS error. A
	 * failed pause only logs a warning and leaves bIsPlaying true.
	 */
	void aux__audioTrackPlay(boolean bOn)
	{
		if (bOn && !this.bIsPlaying) {
			if (BASS.BASS_ChannelPlay(this.audioOutStream, false)) {
				this.bIsPlaying = true;
				AudioCoreEventsManager.updateAppStatus(listenerInstanceCode, 0);
			} else {
				AudioCoreEventsManager.forcedShutdownNotify(listenerInstanceCode,
						RadioactiveApp.StringRes.Audio_PCM__errPlayFail);
				int iError = BASS.BASS_ErrorGetCode();
				Log.e(RadioactiveApp.LOG_TAG, "BASS > Couldnt start Audio output. Error code=" + iError);
				String s = "Unknown Error";
				switch (iError) {
				case BASS.BASS_ERROR_BUFLOST:
					s = "Init Error";
					break;
				case BASS.BASS_ERROR_NOHW:
					s = "No Hardware Voices";
					break;
				case BASS.BASS_ERROR_START:
					s = "Output is paused/stopped";
					break;
				case BASS.BASS_ERROR_DECODE:
					s = "Unplayable Decoding Channel";
					break;
				case BASS.BASS_ERROR_HANDLE:
					s = "Invalid Channel";
					break;
				}
				Log.e(RadioactiveApp.LOG_TAG, "Audio > " + s);
			}
		}
		else if (!bOn && this.bIsPlaying) {
			if (BASS.BASS_ChannelPause(this.audioOutStream)) {
				this.bIsPlaying = false;
			} else {
				int iError = BASS.BASS_ErrorGetCode();
				Log.w(RadioactiveApp.LOG_TAG, "BASS > Couldnt pause Audio output. Error code=" + iError);
			}
		}
	}

	/**
	 * A zero-length put adds nothing, and BASS returns the number of bytes currently queued, or -1
	 * on error; the callers compare the result against 0 and the play threshold.
	 */
	int aux__getBufferStatus() {
		return BASS.BASS_StreamPutData(this.audioOutStream, ByteBuffer.allocate(1), 0);
	}

	/** Update audiobuffer status (%) */
	private void updateBufferStatusIfNeeded(boolean bUpdateStringStatus)
	{
		// Runs at most once every BUFFER_STATUS_UPDATE (10) ms. The percentage is taken against
		// the play threshold and rounded up: 441000 queued bytes give 50, one byte gives 1, and
		// more than 882000 bytes gives over 100. When bUpdateStringStatus is false nothing is
		// sent, but the timestamp still moves forward.
		if ((System.currentTimeMillis() - this.last_buffer_status_update) >= BUFFER_STATUS_UPDATE) {
			int iQueuedBytes = this.aux__getBufferStatus();

			int percentfilled = (int) Math.ceil(iQueuedBytes * 100f / AUDIO_INIT_BUFFER_SIZE);
			if (bUpdateStringStatus) {
				AudioCoreEventsManager.updateAudioBufferStatus(listenerInstanceCode, percentfilled);
				if (bIsBuffering) {
					AudioCoreEventsManager.updateAppStatus(listenerInstanceCode,
							RadioactiveApp.StringRes.Audio__Buffering, percentfilled + "");
				} else {
					AudioCoreEventsManager.updateAppStatus(listenerInstanceCode, 0);
				}
			}
			this.last_buffer_status_update = System.currentTimeMillis();
		}
	}

	/**
	 * Milliseconds an underrun may last before onTimerBufferingTooLong asks for a forced shutdown.
	 */
	public static final int kBufferingTooLongTimerInterval = 10000;

	/** Stop buffering too long timer */
	private void stopBufferingTimer()
	{
		if (mHandler != null) {
			mHandler.removeCallbacks(onTimerBufferingTooLong);
		}
	}

	/** Start buffering too long timer */
	private void startBufferingTimer()
	{
		// Removing first leaves at most one pending timer, so each underrun restarts the full 10
		// seconds; mHandler has to be set by run() already.
		this.stopBufferingTimer();
		mHandler.postDelayed(onTimerBufferingTooLong, kBufferingTooLongTimerInterval);
	}

	/** Buffering Handler - Initiate shutdown if too long */
	Runnable onTimerBufferingTooLong = new Runnable() {
		@Override
		public void run() {
			Log.d(RadioactiveApp.LOG_TAG, "PCM Player > Buffering too long, force shutdown");
			AudioCoreEventsManager.forcedShutdownNotify(listenerInstanceCode,
					RadioactiveApp.StringRes.Audio__errWritingPCMBuffer);
		}
	};

	@Override
	public void run() {
		Looper.prepare();
		mHandler = new Handler();
		// A die() that came before mHandler was set could not quit this looper, so the loop is skipped.
		if (!shutdown_utils.isShutdownRequested())
			Looper.loop();
		// Reached when die() quits the looper, or straight away when shutdown was requested before
		// the loop, and records in shutdown_utils that the thread is done.
		shutdown_utils.setShutdownDone();
	}

}
