/*
 * Base state for one stream player. It keeps the prepared stream URL, the station, the listener
 * code and a shutdown flag. It also pairs stream reports so that each started report is followed
 * by at most one stopped report, which carries the elapsed seconds. Subclasses call
 * reportStreamStarted and reportStreamStopped as playback begins and ends. die only records
 * whether the user stopped playback and requests shutdown, and subclasses learn of it through
 * isNotShutdown.
 */
package sg.vallavio.audio;

import sg.vallavio.app.common.RadioactiveApp;
import sg.vallavio.utils.ShutdownUtils;

public abstract class AbstractMusicPlayer
{
	/////////////////////////////////////////////////////////////////////
	// CONSTRUCTION
	/////////////////////////////////////////////////////////////////////
	protected AbstractMusicPlayer(MusicStation _station, String _streamURL, long _listenerInstanceCode, 
				boolean bUserAction) 
	{
		bIsReady = false;
		
		streamURL = RadioactiveApp.shared.prepareUrl(_streamURL);
		station = _station;
		listenerInstanceCode = _listenerInstanceCode;
		shutdownUtils = new ShutdownUtils();
		bStartFromUserAction = bUserAction;
		
		// The two report flags alternate: a started report can go out first, and a stopped report
		// goes out only after a started one has re-armed it.
		reportStreamStarted = true;
		reportStreamStopped = false;
		streamTimeStart = 0;
	}
	
	
	
	/////////////////////////////////////////////////////////////////////
	// PUBLIC
	/////////////////////////////////////////////////////////////////////
	public void die(boolean bUserAction)
	{
		bStopFromUserAction = bUserAction;
		// The user-action flag is stored before the shutdown request, so code that reacts to the
		// request can already read it.
		shutdownUtils.requestShutdown(false);
	}
	
	public boolean isNotShutdown() { return !shutdownUtils.isShutdownRequested(); }
	public boolean isReady() { return bIsReady; }
	
	
	
	/////////////////////////////////////////////////////////////////////
	// INTERNALS
	/////////////////////////////////////////////////////////////////////
	protected final String 		streamURL; 	
	protected final MusicStation station;
	protected final long 		listenerInstanceCode;								// Auxiliary instance code that created this request
	protected boolean			bIsReady;
	protected final ShutdownUtils shutdownUtils;
	protected final boolean		bStartFromUserAction;
	protected boolean			bStopFromUserAction;
	

	
	/////////////////////////////////////////////////////////////////////
	// STREAM REPORTING
	/////////////////////////////////////////////////////////////////////
	protected boolean 		reportStreamStarted;
	protected boolean 		reportStreamStopped;
	protected long			streamTimeStart;													// When audio stream started playing
	
	
	protected void reportStreamStarted()
	{
		if(reportStreamStarted)
		{
			reportStreamStarted = false;
			reportStreamStopped = true;
			streamTimeStart = System.currentTimeMillis();
			AudioCoreEventsManager.reportAudioStreamStarted(listenerInstanceCode, station);
		}
	}
	
	protected void reportStreamStopped()
	{
		if(reportStreamStopped)
		{
			reportStreamStopped = false;
			reportStreamStarted = true;
			// The duration is in whole seconds, truncated by integer division; for example, 95,400
			// ms elapsed gives 95.
			AudioCoreEventsManager.reportAudioStreamStopped(listenerInstanceCode, station, (int) ((System.currentTimeMillis() - streamTimeStart)/1000));
		}
	}
}
