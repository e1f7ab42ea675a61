/*
 * Keeps remote client callbacks in a RemoteCallbackList and sends service events to each of them.
 * Registrations that arrive before broadcastServiceReady are parked in a pending list. When the
 * service becomes ready, those clients are registered and each gets onInit with not-playing and
 * empty station and meta bytes. Once ready, registerCallback registers a client at once and sends
 * onInit with the current state serialized. Every method except getCallbacksCount is synchronized,
 * so broadcasts never overlap, which RemoteCallbackList requires.
 */
package sg.vallavio.service;

import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;

import sg.vallavio.app.common.RadioactiveApp;
import sg.vallavio.audio.MusicMeta;
import sg.vallavio.audio.MusicStation;
import sg.vallavio.utils.MiscUtils;
import sg.vallavio.utils.StringUtils;
import sg.vallavio.utils.json.IJSONifyableObject;

/**
 * Callbacks manager for the End-User Application
 * 
 * To be used as member inside a Service object and its purpose is to keep track of Service Callbacks
 * registered. Just create an instance of this class in your RadioactiveService and use it.
 * 
 */
public class CallbacksManager {
	protected final RemoteCallbackList<IRadioactiveServiceCallback>	m_callbacks					= new RemoteCallbackList<IRadioactiveServiceCallback>();
	/**
	 * Goes up only when register returns true and down only when unregister returns true, so it
	 * counts only changes made through this class.
	 */
	protected int													m_callbacks_count			= 0;
	private boolean													bServiceReady				= false;
	/**
	 * Clients that registered before the service was ready; they receive onInit only when
	 * broadcastServiceReady runs.
	 */
	private final ArrayList<IRadioactiveServiceCallback>			callbacksAwaitingServiceReady	= new ArrayList<IRadioactiveServiceCallback>();

	public int getCallbacksCount() {
		return m_callbacks_count;
	}

	/**
	 * Acts only once, because later calls find bServiceReady already set. No playback state is
	 * passed in, so every pending client gets false and empty arrays. A RemoteException from one
	 * client is printed and the loop goes on. The pending list is cleared afterwards.
	 */
	public synchronized void broadcastServiceReady()
	{
		if (!bServiceReady) {
			bServiceReady = true;
			byte[] currentStationBytes = new byte[] {};
			byte[] currentMetaBytes = new byte[] {};

			for (IRadioactiveServiceCallback cb : callbacksAwaitingServiceReady) {
				try {
					if (m_callbacks.register(cb)) {
						Log.i(RadioactiveApp.LOG_TAG, "Register callback : " + cb);
						this.m_callbacks_count++;
						cb.onInit(false, currentStationBytes, currentMetaBytes);
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			callbacksAwaitingServiceReady.clear();
		}
	}

	/**
	 * Null is ignored. Before the service is ready the client is only queued, so bIsPlaying, the
	 * station and the meta passed here are never delivered to it. After ready, onInit is sent even
	 * when register returned false, and a RemoteException from onInit propagates to the caller.
	 */
	public synchronized void registerCallback(IRadioactiveServiceCallback cb, boolean bIsPlaying,
			MusicStation currentStation, MusicMeta currentMetaData)
			throws RemoteException
	{
		if ((cb != null)) {
			if (!bServiceReady) {
				callbacksAwaitingServiceReady.add(cb);
			}
			else {
				if (m_callbacks.register(cb)) {
					Log.i(RadioactiveApp.LOG_TAG, "Register callback : " + cb);
					this.m_callbacks_count++;
				}
				cb.onInit(bIsPlaying, MiscUtils.objectToBytes(currentStation),
						MiscUtils.objectToBytes(currentMetaData));
			}
		}
	}

	/**
	 * Null is ignored; the counter goes down only when the client was in the list.
	 */
	public synchronized void unregisterCallback(IRadioactiveServiceCallback cb)
	{
		if (cb != null) {
			if (m_callbacks.unregister(cb)) {
				Log.i(RadioactiveApp.LOG_TAG, "Unregister callback : " + cb);
				this.m_callbacks_count--;
			}
		}
	}

	/** Alert listeners of MusicMeta update. */
	public synchronized void broadcastMusicMetaUpdate(MusicMeta musicMeta)
	{
		// Each broadcast follows this pattern. beginBroadcast fixes the client count, each client
		// is called in turn, and a RemoteException is printed and skipped so the remaining clients
		// still get the event. finishBroadcast then ends the broadcast. Any payload is serialized
		// once and the same bytes go to every client.
		int callbacks = this.m_callbacks.beginBroadcast();
		byte[] metadata_bytes = MiscUtils.objectToBytes(musicMeta);
		for (int i = 0; i < callbacks; i++) {
			try {
				this.m_callbacks.getBroadcastItem(i).onMusicMetaUpdate(metadata_bytes);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		this.m_callbacks.finishBroadcast();
	}

	public synchronized void broadcastAdsWizzAdAvailable(IJSONifyableObject result) {
		int callbacks = this.m_callbacks.beginBroadcast();
		// The result is converted to JSON text once, before the loop.
		String serializedAdInfo = result.toJSON().toString();
		for (int i = 0; i < callbacks; i++) {
			try {
				this.m_callbacks.getBroadcastItem(i).onAdsWizzAdUpdate(serializedAdInfo);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		this.m_callbacks.finishBroadcast();
	}

	public synchronized void broadcastMusicStatusUpdate(int statusStringResId, String statusStringParam)
	{
		int callbacks = this.m_callbacks.beginBroadcast();
		for (int i = 0; i < callbacks; i++) {
			try {
				this.m_callbacks.getBroadcastItem(i).onMusicStatusUpdate(statusStringResId,
						StringUtils.EmptyIfNull(statusStringParam));
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		this.m_callbacks.finishBroadcast();
	}

	public synchronized void broadcastMusicBufferStatusUpdate(int percentFilled)
	{
		int callbacks = this.m_callbacks.beginBroadcast();
		for (int i = 0; i < callbacks; i++) {
			try {
				this.m_callbacks.getBroadcastItem(i).onMusicBufferStatusUpdate(percentFilled);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		this.m_callbacks.finishBroadcast();
	}

	public synchronized void onStopTimerActivated()
	{
		// Signals that the stop-playback timer was activated and carries no payload.
		int callbacks = this.m_callbacks.beginBroadcast();
		for (int i = 0; i < callbacks; i++) {
			try {
				this.m_callbacks.getBroadcastItem(i).onStopPlaybackTimerActivated();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		this.m_callbacks.finishBroadcast();
	}

	public synchronized void broadcastChangeStation(MusicStation musicStation)
	{
		byte[] musicStation_bytes = MiscUtils.objectToBytes(musicStation);
		int callbacks = this.m_callbacks.beginBroadcast();
		for (int i = 0; i < callbacks; i++) {
			try {
				this.m_callbacks.getBroadcastItem(i).onStationChanged(musicStation_bytes);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		this.m_callbacks.finishBroadcast();
	}

	public synchronized void broadcastStartPlayback(MusicStation currentStation)
	{
		byte[] musicStation_bytes = MiscUtils.objectToBytes(currentStation);
		int callbacks = this.m_callbacks.beginBroadcast();
		for (int i = 0; i < callbacks; i++) {
			try {
				this.m_callbacks.getBroadcastItem(i).onStartPlayback(musicStation_bytes);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		this.m_callbacks.finishBroadcast();
	}

	public synchronized void broadcastStopPlayback()
	{
		int callbacks = this.m_callbacks.beginBroadcast();
		for (int i = 0; i < callbacks; i++) {
			try {
				this.m_callbacks.getBroadcastItem(i).onStopPlayback();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		this.m_callbacks.finishBroadcast();
	}

	public synchronized void broadcastAudioStreamStart(boolean isCurrentInstance, MusicStation currentStation)
	{
		byte[] musicStation_bytes = MiscUtils.objectToBytes(currentStation);
		int callbacks = this.m_callbacks.beginBroadcast();
		for (int i = 0; i < callbacks; i++) {
			try {
				this.m_callbacks.getBroadcastItem(i).onAudioStreamStart(isCurrentInstance, musicStation_bytes);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		this.m_callbacks.finishBroadcast();
	}

	public synchronized void broadcastAudioStreamStop(boolean isCurrentInstance, MusicStation currentStation, int streamDurationSeconds)
	{
		// The duration and isCurrentInstance are forwarded unchanged next to the serialized
		// station.
		byte[] musicStation_bytes = MiscUtils.objectToBytes(currentStation);
		int callbacks = this.m_callbacks.beginBroadcast();
		for (int i = 0; i < callbacks; i++) {
			try {
				this.m_callbacks.getBroadcastItem(i).onAudioStreamStop(isCurrentInstance, musicStation_bytes,
						streamDurationSeconds);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		this.m_callbacks.finishBroadcast();
	}

	public synchronized void broadcastFileDownloadOperationCompleted(String fileUrl, boolean bCompletedWithError)
	{
		int callbacks = this.m_callbacks.beginBroadcast();
		ArrayList<IRadioactiveServiceCallback> deadCB = new ArrayList<IRadioactiveServiceCallback>();
		for (int i = 0; i < callbacks; i++) {
			IRadioactiveServiceCallback cb = this.m_callbacks.getBroadcastItem(i);
			try {
				cb.onFileDownloadOperationCompleted(fileUrl, bCompletedWithError);
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (Exception e) {
				// Exceptions other than RemoteException mark the client for removal after
				// finishBroadcast.
				deadCB.add(cb);
			}
		}
		// Once finishBroadcast has ended the broadcast, the collected clients are removed through
		// unregisterCallback. That call re-enters this object's lock, which Java permits, and it
		// also lowers m_callbacks_count.
		this.m_callbacks.finishBroadcast();
		if (!deadCB.isEmpty()) {
			for (IRadioactiveServiceCallback cb : deadCB) {
				unregisterCallback(cb);
			}
		}
	}

	public synchronized void broadcastCriticalError(RadioactiveService.CriticalError criticalError) {
		int callbacks = this.m_callbacks.beginBroadcast();
		// The error reaches clients as its toString() text.
		String sError = criticalError.toString();
		for (int i = 0; i < callbacks; i++) {
			try {
				this.m_callbacks.getBroadcastItem(i).onCriticalError(sError);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		this.m_callbacks.finishBroadcast();
	}

}
