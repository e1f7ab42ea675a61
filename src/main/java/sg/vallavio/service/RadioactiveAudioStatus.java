/*
 * Keeps the latest station, metadata, buffer percentage, playback flag and status string for the
 * end-user side. Each setter forwards the new value to an optional listener held through a
 * WeakReference. Setters write under the object lock and then call the listener outside it,
 * passing the value just set instead of reading the field again. Getters read the fields without
 * locking.
 */
package sg.vallavio.service;

import java.lang.ref.WeakReference;

import sg.vallavio.audio.MusicMeta;
import sg.vallavio.audio.MusicStation;
import sg.vallavio.utils.StringUtils;

/**
 * Contains an "audio status" of the Audio Player for the End-User
 * 
 */

public class RadioactiveAudioStatus {

	private MusicMeta currentMeta;
	private MusicStation currentStation;
	private int bufferPercentFilled;
	private boolean bPlaybackStarted;
	private StringStatus audioStringStatus;

	// Listener object to propagate events
	private final WeakReference<Listener> wlistener;

	/**
	 * A null listener is accepted: wlistener.get() then returns null, and the setters notify no
	 * one. The listener is only weakly held, so updates stop once it has been garbage collected.
	 */
	public RadioactiveAudioStatus(Listener _listenerCanBeNull)
	{
		this.currentMeta = null;
		this.currentStation = null;
		this.bufferPercentFilled = 0;
		this.bPlaybackStarted = false;
		// Starts as resource id 0 with no parameter, so getStringStatus never returns null.
		this.audioStringStatus = new StringStatus(0, null);
		this.wlistener = new WeakReference<Listener>(_listenerCanBeNull);
	}

	// Playback status getters

	public MusicMeta getCurrentMeta()
	{
		return this.currentMeta;
	}

	public MusicStation getCurrentStation()
	{
		return this.currentStation;
	}

	public int getCurrentBufferStatus()
	{
		return this.bufferPercentFilled;
	}

	public boolean isPlaybackStarted()
	{
		return this.bPlaybackStarted;
	}

	/**
	 * True only when station and meta are both set and songId is non-empty, not "0", and not equal
	 * to the station's metaDefaultId. For example, a songId equal to metaDefaultId returns false.
	 */
	public boolean hasValidNonDefaultMeta() {
		if ((this.currentStation != null) &&
				(this.currentMeta != null)) {
			String defaultMetaId =this.currentStation.metaDefaultId;
			String songId = this.currentMeta.songId;
			if (	!StringUtils.IsNullOrEmpty(songId) &&
					!"0".equals(songId) &&
					!songId.equals(defaultMetaId)) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	public StringStatus getStringStatus()
	{
		return this.audioStringStatus;
	}

	// Playback status setters

	public void setCurrentMeta(MusicMeta newMeta)
	{
		synchronized (this) {
			this.currentMeta = newMeta;
		}
		// The listener is called after the lock is released, so a slow listener does not block
		// other setters.
		Listener l = wlistener.get();
		if (l != null) {
			l.Audio__onMetaUpdated(newMeta);
		}
	}

	public void setCurrentStation(MusicStation newStation)
	{
		synchronized (this) {
			this.currentStation = newStation;
		}
		Listener l = wlistener.get();
		if (l != null) {
			l.Audio__onMusicStationUpdated(newStation);
		}
	}

	public void setPlaybackStarted(boolean _bPlaybackStarted)
	{
		synchronized (this) {
			this.bPlaybackStarted = _bPlaybackStarted;
		}
		Listener l = wlistener.get();
		if (l != null) {
			l.Audio__onPlaybackStatusUpdated(_bPlaybackStarted);
		}
	}

	public void setBufferStatus(int _bufferPercentFilled)
	{
		synchronized (this) {
			this.bufferPercentFilled = _bufferPercentFilled;
		}
		Listener l = wlistener.get();
		if (l != null) {
			l.Audio__onBufferStatusUpdated(_bufferPercentFilled);
		}
	}

	public void setStringAudioStatus(int stringResId, String paramCanBeNull) {
		synchronized (this) {
			// The whole pair is replaced by a new immutable StringStatus, so a reader always gets
			// a matching id and parameter.
			this.audioStringStatus = new StringStatus(stringResId, paramCanBeNull);
		}
		Listener l = wlistener.get();
		if (l != null) {
			l.Audio__onStringStatusUpdated(stringResId, paramCanBeNull);
		}
	}

	public static class StringStatus {
		public final int resId;
		public final String paramCanBeNull;

		public StringStatus(int _resId, String _paramCanBeNull) {
			this.resId = _resId;
			this.paramCanBeNull = _paramCanBeNull;
		}
	}

	public static interface Listener {
		void Audio__onBufferStatusUpdated(int percentFilled);

		void Audio__onMetaUpdated(MusicMeta meta);

		void Audio__onStringStatusUpdated(int stringResId, String param);

		void Audio__onPlaybackStatusUpdated(boolean bPlaybackStarted);

		void Audio__onMusicStationUpdated(MusicStation station);
	}

}
