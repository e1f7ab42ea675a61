package sg.vallavio.audio.pcm;

/**
 * Audio output for decoded PCM: PCMPlayerB (BASS push stream) or PCMPlayer (AudioTrack).
 */
public interface IPCMPlayer {
	public void die();
	public void writeToPCMBuffer(byte[] pcm, int offset, int sizeInBytes);
}
