/*
 * Static relay that carries audio-core events from worker code to the app's Auxiliary callbacks by
 * posting Runnable commands on a shared Handler. Init must run before the other methods, since
 * they use sharedAuxiliary or sharedHandler. sharedInstanceCode acts as a generation number.
 * stopEventsReporting increments it, and status, buffer, metadata, ad and forced-shutdown events
 * are posted only while the caller's code still equals it, so events from a superseded player are
 * dropped. Stream started and stopped events are always posted, and the receiver learns whether
 * they belong to the current generation.
 */
package sg.vallavio.audio;

import android.os.Handler;

import java.io.File;

import sg.vallavio.adswizz.AdswizzParserResult;
import sg.vallavio.app.common.RadioactiveApp;

public final class AudioCoreEventsManager
{
	/////////////////////////////////////////////////////////////////////
	// INSTANCE CODE
	/////////////////////////////////////////////////////////////////////
	protected static long sharedInstanceCode = 0;
	
	
	
	/////////////////////////////////////////////////////////////////////
	// AUXILIARY
	/////////////////////////////////////////////////////////////////////
	public interface Auxiliary
	{
		/**
		 * These overloads map the core's enum resource keys to the app's integer ids and are used
		 * by the StringRes overloads below.
		 */
		public int  		AudioCore__getResourceId(RadioactiveApp.StringRes stringRes);		
		public int  		AudioCore__getResourceId(RadioactiveApp.DrawableRes drawableRes);		
		/**
		 * The posted commands invoke these callbacks, so they run on the thread of the Handler
		 * passed to Init. The resource lookups and getCacheDirectory are called directly on the
		 * caller's thread instead.
		 */
		public void 		AudioCore__notifyForcedShutdown(int errorMessageStringId);
		public void 		AudioCore__onStatusUpdate(int messageStringId, String statusParam);
		public void 		AudioCore__onStopTimerActivated();
		public void 		AudioCore__onAudioBufferStatusUpdate(int bufferPercentFilled);
		public void 		AudioCore__onMetaDataUpdate(MusicMeta metaIn);
		public File 		AudioCoreRequest__getCacheDirectory();
		public void 		AudioCore__onAudioStreamStarted(boolean isCurrentInstance, MusicStation station);
		public void 		AudioCore__onAudioStreamStopped(boolean isCurrentInstance, MusicStation station, int streamDurationSeconds);
		public void 		AudioCore__onAdsWizzAdAvailable(AdswizzParserResult adswizzInfo);
	}
	
	protected static Auxiliary sharedAuxiliary;
	protected static Handler sharedHandler;
	
	/**
	 * The commands read sharedAuxiliary when they run, so calling Init again also redirects
	 * commands that are already queued.
	 */
	public static synchronized void Init(Auxiliary _auxiliary, Handler _sharedHandler)
	{
		sharedAuxiliary = _auxiliary;
		sharedHandler = _sharedHandler;
	}
	
	
	
	/////////////////////////////////////////////////////////////////////
	// SHARED MARSHALLING
	/////////////////////////////////////////////////////////////////////
	public static synchronized long getCurrentReportingCode() { return sharedInstanceCode; }
	
	
	public static synchronized File requestCacheDir()
	{
		// This call is not posted; the Auxiliary answers on whatever thread asks for the cache
		// directory.
		return sharedAuxiliary.AudioCoreRequest__getCacheDirectory();
	}

	public static synchronized void stopEventsReporting(int errorMessageId)
	{
		// Incrementing mutes every code handed out earlier. For example, a player holding code 3
		// is filtered out once the counter moves to 4.
		++sharedInstanceCode;
		
		// This status message is posted without any generation check, and an id of 0 means no
		// message.
		if(errorMessageId != 0) sharedHandler.post(new CmdStatusUpdate(errorMessageId, null));
	}

	public static synchronized void forcedShutdownNotify(long instanceCode, int errorMessageResId)
	{
		// For example, instanceCode 3 against a current code of 4 posts nothing, so a stale player
		// cannot trigger the shutdown notice.
		if(instanceCode == sharedInstanceCode)
			sharedHandler.post(new CmdForcedShutdownNotify(errorMessageResId));
	}
	
	public static synchronized void forcedShutdownNotify(long instanceCode, RadioactiveApp.StringRes errorMessageResId)
	{
		// The enum is resolved to an id first, then the same generation check applies.
		forcedShutdownNotify(instanceCode, sharedAuxiliary.AudioCore__getResourceId(errorMessageResId));
	}
	

	public static synchronized void updateAppStatus(long instanceCode, int statusStringResId, String param)
	{
		// A mismatched code drops the update silently; nothing is queued.
		if(instanceCode == sharedInstanceCode)
			sharedHandler.post(new CmdStatusUpdate(statusStringResId, param));
	}

	public static synchronized void updateAppStatus(long instanceCode, RadioactiveApp.StringRes statusStringResId, String param)
	{
		updateAppStatus(instanceCode, sharedAuxiliary.AudioCore__getResourceId(statusStringResId), param);
	}
	
	public static synchronized void updateAppStatus(long instanceCode, int statusStringResId)
	{
		updateAppStatus(instanceCode, statusStringResId, null);
	}
	
	public static synchronized void updateAppStatus(long instanceCode, RadioactiveApp.StringRes statusStringResId)
	{
		updateAppStatus(instanceCode, sharedAuxiliary.AudioCore__getResourceId(statusStringResId), null);
	}
	
	
	public static synchronized void updateAudioBufferStatus(long instanceCode, int percentFilled)
	{
		if(instanceCode == sharedInstanceCode)
			sharedHandler.post(new CmdAudioBufferStatusUpdate(percentFilled));
	}
	
	
	public static synchronized void updateMetaData(long instanceCode, MusicMeta newMeta)
	{
		if(instanceCode == sharedInstanceCode)
			sharedHandler.post(new CmdMetaDataUpdate(newMeta));
	}
	
	public static synchronized void reportAudioStreamStarted(long instanceCode, MusicStation station)
	{
		// This is posted without the generation check. The command compares the code when it runs
		// and passes the result as isCurrentInstance.
		sharedHandler.post(new CmdAudioStreamStartedNotification(instanceCode, station));
	}
	
	public static synchronized void reportAudioStreamStopped(long instanceCode, MusicStation station, int streamDurationSeconds)
	{
		sharedHandler.post(new CmdAudioStreamStoppedNotification(instanceCode, station, streamDurationSeconds));
	}
	
	public static synchronized void updateAdsWizzAd(long instanceCode, AdswizzParserResult result)
	{
		if(instanceCode == sharedInstanceCode)
			sharedHandler.post(new CmdAdsWizzAdAvailable(result));
	}
	
	
	
	
	
	
	
	/////////////////////////////////////////////////////////////////////
	// COMMANDS
	/////////////////////////////////////////////////////////////////////
	static abstract class CommandWithMessage implements Runnable
	{
		/**
		 * Resource id passed to the Auxiliary callback when the command runs.
		 */
		final int messageStringId;
		
		CommandWithMessage(int msgId) { messageStringId = msgId; }
	}

	
	static class CmdForcedShutdownNotify extends CommandWithMessage
	{
		CmdForcedShutdownNotify(int msgId) { super(msgId); }

		@Override
		public void run()
		{
			// Runs on the Handler's thread and reads sharedAuxiliary at that moment, not when the
			// command was posted.
			sharedAuxiliary.AudioCore__notifyForcedShutdown(messageStringId);
		}
		
		@Override
		public String toString() { return "Audio::Notify::ForcedShutdown>" + messageStringId; }			
	}
	

	static class CmdStatusUpdate extends CommandWithMessage
	{
		private final String statusParam;
		
		CmdStatusUpdate(int msgId, String param)
		{ 
			super(msgId); 
			statusParam = param;
		}

		@Override
		public void run()
		{
			sharedAuxiliary.AudioCore__onStatusUpdate(messageStringId, statusParam);
		}
		
		@Override
		public String toString() { return "Audio::Update::Core>" + messageStringId; }		
	}
	
	
	static class CmdAudioBufferStatusUpdate implements Runnable
	{
		private final int bufferPercentFilled;
		
		CmdAudioBufferStatusUpdate(int percentFilled)
		{
			super();
			bufferPercentFilled = percentFilled;
		}

		@Override
		public void run()
		{
			sharedAuxiliary.AudioCore__onAudioBufferStatusUpdate(bufferPercentFilled);
		}

		@Override
		public String toString()
		{
			return "Audio::Update::BufferFilled%>" + bufferPercentFilled;
		}	
	}
	
	
	static class CmdMetaDataUpdate implements Runnable
	{
		private final MusicMeta meta;
		
		CmdMetaDataUpdate(MusicMeta _meta)
		{
			super();
			meta = _meta;
		}

		@Override
		public void run()
		{
			sharedAuxiliary.AudioCore__onMetaDataUpdate(meta);
		}

		@Override
		public String toString()
		{
			return "Audio::Update::Metadata>" + meta;
		}	
	}
	

	
	static class CmdAudioStreamStartedNotification implements Runnable
	{
		public final long instanceCode;
		public final MusicStation station;
		
		CmdAudioStreamStartedNotification(long _instanceCode, MusicStation _station)
		{
			super();
			instanceCode = _instanceCode;
			station = _station;
		}

		@Override
		public void run() 
		{ 
			// The comparison happens at run time. A start posted before stopEventsReporting but
			// run after it is therefore reported with isCurrentInstance false.
			sharedAuxiliary.AudioCore__onAudioStreamStarted(instanceCode == getCurrentReportingCode(), station); 
		}
		
		@Override
		public String toString() { return "Audio:::StreamStarted"; }
	}
		
	
	static class CmdAudioStreamStoppedNotification implements Runnable
	{
		public final long instanceCode;
		public final MusicStation station;
		public final int streamDurationSeconds;
		
		CmdAudioStreamStoppedNotification(long _instanceCode, MusicStation _station, int _streamDurationSeconds)
		{
			super();
			instanceCode = _instanceCode;
			station = _station;
			streamDurationSeconds = _streamDurationSeconds;
		}

		@Override
		public void run() 
		{ 
			// As with the start event, currency is judged when the command runs, so a stop queued
			// just before a generation change reports false.
			sharedAuxiliary.AudioCore__onAudioStreamStopped(instanceCode == getCurrentReportingCode(), station, streamDurationSeconds); 
		}
		
		@Override
		public String toString() { return "Audio:::StreamStopped"; }
	}
	
	
	static class CmdAdsWizzAdAvailable implements Runnable
	{
		public final AdswizzParserResult adswizzInfo;
		
		CmdAdsWizzAdAvailable(AdswizzParserResult result)
		{
			super();
			adswizzInfo = result;
		}

		@Override
		public void run() 
		{ 
			sharedAuxiliary.AudioCore__onAdsWizzAdAvailable(adswizzInfo); 
		}
		
		@Override
		public String toString() { return "Audio::Update::AdsWizz>" + adswizzInfo; }
	}
}
