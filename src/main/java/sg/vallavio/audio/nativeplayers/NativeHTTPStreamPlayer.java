/*
 * Plays an HTTP stream with Android's MediaPlayer by pointing it at a local HTTPStreamRouter
 * instead of the remote URL. The router's status reports drive the player: readiness or a client
 * disconnect (re)prepares MediaPlayer, and stream or server failures tear everything down with an
 * error message. MediaPlayer's prepared and error callbacks then start playback or tear down.
 */
package sg.vallavio.audio.nativeplayers;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import sg.vallavio.app.common.RadioactiveApp;
import sg.vallavio.audio.AbstractMusicPlayer;
import sg.vallavio.audio.AudioCoreEventsManager;
import sg.vallavio.audio.MusicStation;

public class NativeHTTPStreamPlayer extends AbstractMusicPlayer implements HTTPStreamRouter.Listener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener
{
	/**
	 * Passed to the router as the size of its upstream read buffer, in bytes.
	 */
	private static final int AUDIO_BUFFER_SIZE = 25600;

	private final MediaPlayer mediaPlayer = new MediaPlayer();
	private final HTTPStreamRouter streamRouter;	
	
	/**
	 * The error is posted before the stop report and before resources are released.
	 */
	private void dieWithError(RadioactiveApp.StringRes errorMessageResId)
	{
		AudioCoreEventsManager.forcedShutdownNotify(listenerInstanceCode, errorMessageResId);
		reportStreamStopped();
		die(false);
	}
	
	@Override
	public void die(boolean bUserAction)
	{
		super.die(bUserAction);

		// Released before the router is stopped, so the player never reads from a closing socket
		// it still holds.
		mediaPlayer.release();
		streamRouter.die();
		shutdownUtils.setShutdownDone();
	}
	
	@Override
	public synchronized void HTTPStreamRouter__onStatusUpdate(int statusCode)
	{
		// Synchronized with the constructor block, and reports arriving after a shutdown request
		// are ignored.
		if (shutdownUtils.isShutdownRequested()) return;
				
		switch(statusCode)
		{
			case HTTPStreamRouter.Listener.httpsrv__SERVER_DISCONNECTED:
			case HTTPStreamRouter.Listener.httpsrv__DIED_STREAM_DISCONNECTED:
			{
				dieWithError(RadioactiveApp.StringRes.Audio__errConnLost);
				break;
			}
			case HTTPStreamRouter.Listener.httpsrv__INVALID_STREAM:
			{
				dieWithError(RadioactiveApp.StringRes.Audio__errConnFailed);
				break;
			}
			case HTTPStreamRouter.Listener.httpsrv__CLIENT_DISCONNECTED:
			{
				// No break: a client disconnect falls through to relaunch MediaPlayer on the same
				// local port.
				Log.e(RadioactiveApp.LOG_TAG, "MediaPlayer disconnected");
			}
			case HTTPStreamRouter.Listener.httpsrv__SERVER_READY:
			{
				Log.i(RadioactiveApp.LOG_TAG, "Server is ready, (re)launch MediaPlayer");
				
				bIsReady = true;
				
				try{
					AudioCoreEventsManager.updateAppStatus(listenerInstanceCode, RadioactiveApp.StringRes.Audio__StreamReady);
					// Reset returns the player to idle, so setDataSource is accepted again on a
					// relaunch.
					mediaPlayer.reset();
					mediaPlayer.setDataSource("http://localhost:" + streamRouter.serverPort + "/");
					
					mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					// Returns at once; onPrepared or onError follows later on a callback.
					mediaPlayer.prepareAsync();
				}catch(IllegalArgumentException iae)
				{
					iae.printStackTrace();
					dieWithError(RadioactiveApp.StringRes.Audio_Native__errSetupPlayer);
				}catch(Exception e)
				{
					e.printStackTrace();
					dieWithError(RadioactiveApp.StringRes.Audio_Native__errSetupPlayer);
				}
				
				break;
			}
		}				
	}
	
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		Log.e(RadioactiveApp.LOG_TAG, "MediaPlayer error : " + what + ":" + extra);
		dieWithError(RadioactiveApp.StringRes.Audio_Native__errSetupPlayer);
		return false;
	}

	@Override
	public void onPrepared(MediaPlayer mp) //mediaPlayer.OnPrepared event
	{
		Log.i(RadioactiveApp.LOG_TAG, "MediaPlayer is ready. Starting playback now");
			
		try{
			// Any failure starting playback tears the player down like a setup error.
			mediaPlayer.start();
			AudioCoreEventsManager.updateAppStatus(listenerInstanceCode, 0);
			reportStreamStarted();
		}catch (Exception e) {
            dieWithError(RadioactiveApp.StringRes.Audio_Native__errSetupPlayer);
		}
	}
	
	public NativeHTTPStreamPlayer(MusicStation _station, String _streamURL, long _listenerInstanceCode, boolean bUserAction)
	{
		super(_station, _streamURL, _listenerInstanceCode, bUserAction);
		
		// Listeners are set before the router exists, so no callback can be missed.
		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setOnPreparedListener(this);
		
		// The router's thread may report before the constructor returns; its report waits for this
		// block, so it always finds streamRouter set.
		synchronized (this) {
			streamRouter = new HTTPStreamRouter(this, streamURL, AUDIO_BUFFER_SIZE);
		}
	}
}
