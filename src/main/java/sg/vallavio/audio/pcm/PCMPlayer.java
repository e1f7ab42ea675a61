/*
 * Plays decoded 16-bit PCM through an AudioTrack in streaming mode. The constructor creates the
 * track and posts a setup error status if it fails to initialise. writeToPCMBuffer feeds the track
 * and starts playback once a full buffer has been written. die stops and releases the track and
 * makes later writes return at once. Both methods lock the instance, so a write never overlaps the
 * release.
 */
package sg.vallavio.audio.pcm;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import sg.vallavio.app.common.RadioactiveApp;
import sg.vallavio.audio.AudioCoreEventsManager;

/**
 * PCMPlayer Class
 * 
 * AudioTrack Implementation: 16-bit PCM written in streaming mode, playback starts once the
 * track's buffer has been filled once.
 */
public final class PCMPlayer implements IPCMPlayer {
	protected final AudioTrack audioTrack;
	protected final int bufferSizeInBytes;
	protected int bytesWritten = 0;
	protected boolean bIsPlaying = false;
	protected boolean bShutdownRequested = false;
	final long listenerInstanceCode;

	public PCMPlayer(int sampleRateInHz, int channels, long _listenerInstanceCode) {
		listenerInstanceCode = _listenerInstanceCode;
		final int channelConfig = (channels == 1) ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
		// The track holds at least one largest audio frame (PCMPlayerB.MAX_AUDIO_FRAME_SIZE), even
		// where the platform minimum is smaller.
		bufferSizeInBytes = Math.max(AudioTrack.getMinBufferSize(sampleRateInHz, channelConfig, AudioFormat.ENCODING_PCM_16BIT), PCMPlayerB.MAX_AUDIO_FRAME_SIZE);
		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRateInHz, channelConfig, AudioFormat.ENCODING_PCM_16BIT, bufferSizeInBytes, AudioTrack.MODE_STREAM);
		if (audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
			Log.e(RadioactiveApp.LOG_TAG, "Audio > AudioTrack could not be initialised");
			AudioCoreEventsManager.updateAppStatus(listenerInstanceCode, RadioactiveApp.StringRes.Audio_PCM__errSetupPlayer);
		}
	}

	@Override
	public synchronized void die() {
		bShutdownRequested = true;
		bIsPlaying = false;
		if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
			audioTrack.stop();
		}
		audioTrack.release();
	}

	@Override
	public synchronized void writeToPCMBuffer(byte[] pcm, int offset, int sizeInBytes) {
		// Writes after die, or to a track that never initialised, are dropped.
		if (sizeInBytes <= 0 || bShutdownRequested || audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
			return;
		}
		final int written = audioTrack.write(pcm, offset, sizeInBytes);
		// A negative count is an AudioTrack error code, so the stream is shut down and nothing is
		// counted.
		if (written < 0) {
			Log.e(RadioactiveApp.LOG_TAG, "AudioTrack > write failed. Error code=" + written);
			AudioCoreEventsManager.forcedShutdownNotify(listenerInstanceCode, RadioactiveApp.StringRes.Audio__errWritingPCMBuffer);
			return;
		}
		bytesWritten += written;
		// Playback starts only when the written bytes reach bufferSizeInBytes. For example, an
		// 8192-byte buffer needs two 4096-byte writes before play. Once bIsPlaying is true, this
		// check is skipped.
		if (!bIsPlaying && bytesWritten >= bufferSizeInBytes) {
			audioTrack.play();
			bIsPlaying = true;
			AudioCoreEventsManager.updateAppStatus(listenerInstanceCode, 0);
		}
	}
}
