/*
 * Plays an AAC stream over HTTP on its own thread, started by the constructor. The run loop keeps
 * a fixed byte window full from the connection, initialises a native decoder from it, then decodes
 * chunks and writes PCM samples to a player created once initialisation succeeds. After each step
 * the consumed bytes are compacted away and exactly that many are read back in. Decode errors are
 * tolerated for ten seconds before a forced shutdown, and every exit releases the decoder, player
 * and connection before signalling shutdownUtils that shutdown is done.
 */
package sg.vallavio.audio.aac;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import sg.vallavio.analytics.datacounter.DataCounter;
import sg.vallavio.app.common.RadioactiveApp;
import sg.vallavio.audio.AbstractMusicPlayer;
import sg.vallavio.audio.AudioCoreEventsManager;
import sg.vallavio.audio.MusicPlayer;
import sg.vallavio.audio.MusicStation;
import sg.vallavio.audio.pcm.IPCMPlayer;
import sg.vallavio.audio.pcm.PCMPlayer;
import sg.vallavio.audio.pcm.PCMPlayerB;
import sg.vallavio.utils.MiscUtils;
import sg.vallavio.utils.StringUtils;

public final class AACStreamPlayer extends AbstractMusicPlayer implements Runnable {
	/**
	 * Stays null until decoder initialisation succeeds, and samples decoded before then are
	 * dropped.
	 */
	private IPCMPlayer player = null;
	private final AACDecoderJNIInterface decoder = new AACDecoderJNIInterface();

	public AACStreamPlayer(MusicStation _station, String _streamURL, long _listenerInstanceCode, boolean bUserAction) {
		super(_station, _streamURL, _listenerInstanceCode, bUserAction);
		new Thread(this).start();
	}

	public static boolean LoadAACLibrary() {
		return AACDecoderJNIInterface.LoadLibrary();
	}

	public void run() {
		// Audio decoding runs at urgent-audio priority so playback is less likely to starve.
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

		InputStream aac_stream = null;
		try {
			URL url = new URL(streamURL);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();

			con.setDefaultUseCaches(false);
			con.setUseCaches(false);
			con.setRequestMethod("GET");
			con.setDoInput(true);

			// getContent is cast to InputStream; any other result type throws ClassCastException,
			// which the generic handler reports as a lost connection.
			aac_stream = (InputStream) con.getContent();

			final byte[] sampleBuffer = AACDecoderJNIInterface.CreateSampleBuffer();
			final byte[] streamBuffer = AACDecoderJNIInterface.CreateStreamBuffer();
			final ByteBuffer bbStream = ByteBuffer.wrap(streamBuffer);

			final int streamBufferSize = bbStream.capacity();
			// Starting at full capacity makes the first pass fill the whole buffer before the
			// decoder is initialised.
			int consumed = bbStream.capacity();

			long timeRecovering = 0l;

			do {
				// Reads into the tail of the window at offset streamBufferSize - consumed; with a
				// 4096-byte buffer and consumed at 1000, it reads up to 1000 bytes at offset 3096
				// until the window is full or shutdown is requested.
				while (consumed > 0 && !shutdownUtils.isShutdownRequested()) {
					MiscUtils.Sleep(10l);

					final int readBytes = aac_stream.read(streamBuffer, streamBufferSize - consumed, consumed);

					// End of stream (-1) is treated as a lost connection.
					if (readBytes == -1)
						throw new AACDecoderException(RadioactiveApp.StringRes.Audio__errConnLost);
					else if (readBytes == 0) {
						MiscUtils.Sleep(10l);
						continue;
					} else {
						// Partial reads shrink consumed, and the loop continues until the window
						// is full.
						consumed -= readBytes;
						DataCounter.shared().updateUsage("all", readBytes);
					}
				}

				if (shutdownUtils.isShutdownRequested()) {
					break;
				}

				((Buffer) bbStream).clear();

				// The clear above sets position 0 and limit to capacity, so remaining() later
				// covers the whole filled window.
				if (!decoder.isInitDone()) {
					Log.i(RadioactiveApp.LOG_TAG, "Init AAC Decoder");

					AudioCoreEventsManager.updateAppStatus(listenerInstanceCode, RadioactiveApp.StringRes.Audio__PreparingStream);

					// initDecoder returns how many header bytes it used, or -1 on failure.
					consumed = decoder.initDecoder(streamBuffer, streamBufferSize);

					if (consumed == -1) {
						throw new AACDecoderException(RadioactiveApp.StringRes.Audio_AAC__errSetup_codec);
					}

					((Buffer) bbStream).position(consumed);
					// compact moves the unused bytes to the front of the shared array, and the
					// refill loop then writes the consumed count right after them.
					bbStream.compact();

					// If initialisation is still incomplete, the loop refills and retries it on
					// the next pass.
					if (decoder.isInitDone()) {
						bIsReady = true;

						AudioCoreEventsManager.updateAppStatus(listenerInstanceCode, RadioactiveApp.StringRes.Audio__StreamReady);

						if (MusicPlayer.PCM_PLAYER_TYPE_USED == 1) {
							player = new PCMPlayerB(decoder.getSampleRate(), decoder.getChannels(), listenerInstanceCode);
						} else {
							player = new PCMPlayer(decoder.getSampleRate(), decoder.getChannels(), listenerInstanceCode);
						}
					}

					// Called after each initialisation attempt, whether or not it succeeded.
					reportStreamStarted();

					continue;
				}

				AACDecodedSampleInfo decodeInfo = decoder.decodeChunk(streamBuffer, bbStream.remaining(), sampleBuffer);

				if (decodeInfo == null) {
					throw new AACDecoderException(RadioactiveApp.StringRes.App__errJNIInit);
				}

				consumed = decodeInfo.bufferConsumed;
				((Buffer) bbStream).position(consumed);
				bbStream.compact();

				// An ADTS frame error drops the consumed bytes without starting or resetting the
				// recovery timer.
				if (decodeInfo.error == AACDecoderJNIInterface.StatusString.errADTSFrame.code) {
					// A pure garbage frame
				} else if (decodeInfo.error != 0 || consumed == 0) {
					// The timer starts at the first failure or the first step that makes no
					// progress.
					if (timeRecovering == 0)
						timeRecovering = System.currentTimeMillis();

					// Failures that continue from t=0 past t=10,000 ms throw with the message for
					// the last error code.
					if ((System.currentTimeMillis() - timeRecovering) > (10l * 1000l)) {
						throw new AACDecoderException(AACDecoderJNIInterface.StatusString.GetStringResIdFromCode(decodeInfo.error));
					} else {
						// Drops one more byte from the front so a decoder stuck on the same bytes
						// sees a shifted window, and with consumed at 1 the next refill reads a
						// single byte.
						consumed = 1;
						((Buffer) bbStream).position(consumed);
						bbStream.compact();
					}
				} else {
					// A good decode clears the recovery timer, so the ten seconds count only an
					// unbroken run of failures.
					timeRecovering = 0l;

					final int sampleSize = decodeInfo.sampleBufferSize;
					if (sampleSize != 0 && player != null) {
						player.writeToPCMBuffer(sampleBuffer, 0, sampleSize);
					}
				}
			} while (true);

		} catch (AACDecoderException e) {
			// Decoder exceptions carry their own message resource, while other exceptions report a
			// lost connection.
			reportStreamStopped();

			e.printStackTrace();
			Log.e(RadioactiveApp.LOG_TAG, StringUtils.EmptyIfNull(e.getMessage()));

			AudioCoreEventsManager.forcedShutdownNotify(listenerInstanceCode, e.stringMessageResId);
		} catch (Exception e) {
			reportStreamStopped();

			e.printStackTrace();
			Log.e(RadioactiveApp.LOG_TAG, StringUtils.EmptyIfNull(e.getMessage()));

			AudioCoreEventsManager.forcedShutdownNotify(listenerInstanceCode, RadioactiveApp.StringRes.Audio__errConnLost);
		} finally {
			// This runs on every exit, so error paths call reportStreamStopped twice.
			reportStreamStopped();

			// The flag is read before requestShutdown(false) clears it, so the Stopped status is
			// shown only for a requested shutdown.
			boolean bShutdownRequested = shutdownUtils.isShutdownRequested();
			shutdownUtils.requestShutdown(false);

			decoder.releaseResources();

			if (player != null) {
				player.die();
				player = null;
			}

			if (aac_stream != null) {
				try {
					aac_stream.close();
				} catch (IOException e) {
					e.printStackTrace();
					Log.e(RadioactiveApp.LOG_TAG, StringUtils.EmptyIfNull(e.getMessage()));
				}
			}

			if (bShutdownRequested) {
				AudioCoreEventsManager.updateAppStatus(listenerInstanceCode, RadioactiveApp.StringRes.Audio__Stopped);
			}

			// signal we are finishing shutdown ...
			shutdownUtils.setShutdownDone();
		}
	}

}
