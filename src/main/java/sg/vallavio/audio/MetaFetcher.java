/*
 * Polls a metadata URL on an app Handler. run builds the request URL and starts an AsyncTask. The
 * task's background step fetches and compares metadata, and its onPostExecute reschedules run with
 * an adaptive delay. lastMeta, bDie and the first-launch and first-meta flags are shared between
 * the Handler thread and the background thread without locking. die cancels pending runs and posts
 * one final run at the front of the queue, which sends a stop request only when the user stopped
 * playback.
 */
package sg.vallavio.audio;

import android.os.AsyncTask;
import android.os.Handler;

import sg.vallavio.app.common.RadioactiveApp;
import sg.vallavio.utils.StringUtils;

public final class MetaFetcher implements Runnable
{
	public static final String LOG_TAG = "Radioactive.Music.MetaFetcher";
	
	
	/////////////////////////////////////////////////////////////////////
	// CONSTANTS
	/////////////////////////////////////////////////////////////////////
	public static final int kMaxDelayMetaFetchingInSeconds = 10;
	public static final int kMinDelayMetaFetchingInSeconds = 5;

	
	
	/////////////////////////////////////////////////////////////////////
	// CONSTRUCTION
	/////////////////////////////////////////////////////////////////////
	public MetaFetcher(Handler appHandler, String _metaURL, long _listenerCode, boolean bUserAction)
	{
		handler = appHandler;
		
		// With no URL this stays null, and run then does nothing.
		metaURL = !StringUtils.IsNullOrEmpty(_metaURL) 
						? (_metaURL + "&deviceType=android&deviceId=" + StringUtils.URLEncode(RadioactiveApp.DEVICE_ID)) 
						: null;
		listenerCode = _listenerCode;
		bStartFromUserAction = bUserAction;
	}
	
	public void die(boolean bUserAction)
	{
		bStopFromUserAction = bUserAction;
		// The pending delayed run is removed and bDie is set before the final run is queued. That
		// run therefore takes the stop path, and onPostExecute no longer reschedules.
		handler.removeCallbacks(this);
		
		bDie = true;
		handler.postAtFrontOfQueue(this);
	}
	
	
	
	/////////////////////////////////////////////////////////////////////
	// INTERNALS
	/////////////////////////////////////////////////////////////////////
	protected final Handler handler;
	protected final String	metaURL;
	protected final long  	listenerCode;
	protected final boolean bStartFromUserAction;
	protected boolean		bStopFromUserAction;
	
	/**
	 * Poll interval, kept between 5 and 10 seconds by onPostExecute.
	 */
	protected int 			delayMetaFetchingInSeconds 	= kMinDelayMetaFetchingInSeconds;
	protected MusicMeta		lastMeta 					= null;
	protected boolean 		bDie 						= false;
	protected boolean 		bFirstMeta 					= true;
	protected boolean		bFirstLaunch 				= true;
	
	
	class MetaFetcherTask extends AsyncTask<String, Void, Boolean>
	{
		@Override
		protected Boolean doInBackground(String... params)
		{
			String url = params[0];
			if(bFirstLaunch)
			{
				// Only the first request gets "&new=1", and only when playback began from a user
				// action.
				bFirstLaunch = false;
				if(bStartFromUserAction)
					url += "&new=1";
			}
			
			if(bDie)
			{
				// After die, a user stop sends one last request with "&stop=1"; any other stop
				// skips the fetch and returns false.
				if(bStopFromUserAction)
					url += "&stop=1";
				else
					return false;
			}

			final MusicMeta newMeta = MusicMeta.FetchFromURL(url);
			
			final MusicMeta _lastMeta = lastMeta;
			
			Boolean result;
			// A failed fetch, an unchanged song (same artist, title and cover URL) or a missing
			// artist or title counts as failure and leaves lastMeta unchanged.
			if(newMeta == null || (_lastMeta != null && _lastMeta.equals(newMeta)) 
					|| (newMeta.artist == null || newMeta.title == null))
			{
				result = Boolean.FALSE;	
			}
			else
			{
				// After die, lastMeta is still updated, but no event is sent and the result is
				// false.
				lastMeta = newMeta;
				if(!bDie)
					AudioCoreEventsManager.updateMetaData(listenerCode, newMeta);																				
				result = (bDie) ? Boolean.FALSE : Boolean.TRUE;
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(Boolean success)
		{
			if(!bDie)
			{
				// The first success with a song id polls again in 5 s, and later successes every
				// 10 s.
				if (success == Boolean.TRUE && !StringUtils.IsNullOrEmpty(lastMeta.songId))
				{
					if(bFirstMeta)
					{
						bFirstMeta = false;
						delayMetaFetchingInSeconds = kMinDelayMetaFetchingInSeconds;
					}
					else
					{	
						delayMetaFetchingInSeconds = kMaxDelayMetaFetchingInSeconds;
					}
				}
				else
				{
					// Any failure falls back to 5 s. From 10 s the delay becomes 10/4 = 2, raised
					// to 5; from 5 s it becomes 5/2 = 2, raised to 5.
					if(delayMetaFetchingInSeconds == kMaxDelayMetaFetchingInSeconds)
						delayMetaFetchingInSeconds = delayMetaFetchingInSeconds/4;
					else
						delayMetaFetchingInSeconds = delayMetaFetchingInSeconds/2;
					
					
					if(delayMetaFetchingInSeconds < kMinDelayMetaFetchingInSeconds)
						delayMetaFetchingInSeconds = kMinDelayMetaFetchingInSeconds;	
				}
				
				handler.postDelayed(MetaFetcher.this, delayMetaFetchingInSeconds*1000);
			}
		}
	}
	
	
	@Override
	public void run()
	{
		if(!StringUtils.IsNullOrEmpty(metaURL))
		{
			String url = metaURL;
			// Sends the previous song id so the server can tell which song the client already has.
			if(lastMeta != null && !StringUtils.IsNullOrEmpty(lastMeta.songId))
				url += "&lastSongId=" + StringUtils.URLEncode(lastMeta.songId);
			
			new MetaFetcherTask().execute(url);
		}
	}
}
