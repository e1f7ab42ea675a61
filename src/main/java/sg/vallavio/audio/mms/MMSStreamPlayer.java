/*
 * Plays an MMS stream by running a native decoder loop on a thread that the constructor starts.
 * The decoder calls back into this class to build the PCM player once it knows the audio format,
 * to feed it decoded bytes, and to post status messages. The loop ends on a decoder error, after
 * more than 10 seconds of back-to-back timeouts, or when shutdown is requested. The decoder and
 * player are then released and shutdown is marked done.
 */
package sg.vallavio.audio.mms;

import android.util.Log;

import sg.vallavio.app.common.RadioactiveApp;
import sg.vallavio.audio.AbstractMusicPlayer;
import sg.vallavio.audio.AudioCoreEventsManager;
import sg.vallavio.audio.MusicStation;
import sg.vallavio.audio.pcm.PCMPlayerB;
import sg.vallavio.utils.MiscUtils;
import sg.vallavio.utils.StringUtils;

public final class MMSStreamPlayer extends AbstractMusicPlayer implements MMSDecoderJNIInterface.Listener, Runnable
{
	private PCMPlayerB player = null;
	private final MMSDecoderJNIInterface decoder = new MMSDecoderJNIInterface(this);
	
	public static boolean LoadMMSLibrary(){
		return MMSDecoderJNIInterface.LoadLibrary();
	}

	@Override
	public int MMS__PCMPlayerInit(float sampleRate, int channels)
	{
		// Called by the decoder once it knows the format; the float rate is truncated, so 44100.0
		// becomes 44100. Until this runs, player is null and writes from the next callback are
		// dropped.
		player = new PCMPlayerB((int)sampleRate, channels, listenerInstanceCode);
		return 1;
	}
	
	@Override
	public void MMS__PCMPlayerWriteToAudioCache(byte[] buffer, int bufSize)
	{
		if (player != null) player.writeToPCMBuffer(buffer, 0, bufSize);
	}
	
	@Override
	public void MMS__SetPlayerStatus(RadioactiveApp.StringRes statusStringResId)
	{
		AudioCoreEventsManager.updateAppStatus(listenerInstanceCode, statusStringResId);
	}

	@Override
	public void run()
	{
		// Urgent audio priority helps the decode loop keep ahead of playback.
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		try{
			Log.i(RadioactiveApp.LOG_TAG, "Start Decoder on URL " + streamURL + " ...");
			
			// If init fails the loop is skipped, but the finally block still releases everything
			// and reports a forced shutdown.
			if (decoder.initDecoder(streamURL)) 
			{
				bIsReady = true;
				
				// Zero means no run of timeouts is in progress.
				long last_timeout_error = 0;
				
				while(!shutdownUtils.isShutdownRequested())
				{
					MiscUtils.Sleep(10);
					
					final int ret = decoder.nextIteration();
					
					// serious error
					if (ret == -1) break;
					
					// timeout
					if (ret == 0) 
					{
						// Example: the first timeout at 1000 ms stamps 1000, and any good
						// iteration resets it to 0. Unbroken timeouts reaching 11001 ms exceed
						// 10000 and end the loop.
						if (last_timeout_error == 0) last_timeout_error = System.currentTimeMillis();
						if (System.currentTimeMillis() - last_timeout_error > 10000)
						{
							MMS__SetPlayerStatus(RadioactiveApp.StringRes.Audio__errConnLost);
							Log.e(RadioactiveApp.LOG_TAG, "Too many timeout errors, just die");
							break;
						}
					}
					else 
					{
						reportStreamStarted();	
						last_timeout_error = 0;
					}
				}
			}
		} catch(Throwable t)
		{
			reportStreamStopped();
			t.printStackTrace();
			Log.e(RadioactiveApp.LOG_TAG, StringUtils.EmptyIfNull(t.getMessage()));
		} finally
		{
			reportStreamStopped();
			// A forced shutdown is reported only when nobody asked for the stop, that is, when the
			// decoder ended on its own.
			if (!shutdownUtils.isShutdownRequested()) AudioCoreEventsManager.forcedShutdownNotify(listenerInstanceCode, 0);
			
			decoder.releaseResources();
			if(player != null) player.die();
			
			// Marked done last, so a waiter sees the decoder and player already released.
			shutdownUtils.setShutdownDone();
		}		
	}
	
	public MMSStreamPlayer(MusicStation _station, String _streamURL, long _listenerInstanceCode, boolean bUserAction)
	{
		super(_station, _streamURL, _listenerInstanceCode, bUserAction);
		
		// The thread starts only after super has stored the URL and listener code it reads.
		new Thread(this).start();
	}
}
