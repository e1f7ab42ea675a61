package sg.vallavio.audio.mms;

import sg.vallavio.app.common.RadioactiveApp;

/**
 * Stand-in for the native MMS decoder (a JNI library, not available here). It loads nothing and
 * cannot open a stream: initDecoder answers false, so an MMS player ends at once.
 */
public final class MMSDecoderJNIInterface {
	public interface Listener {
		public int MMS__PCMPlayerInit(float sampleRate, int channels);
		public void MMS__PCMPlayerWriteToAudioCache(byte[] buffer, int bufSize);
		public void MMS__SetPlayerStatus(RadioactiveApp.StringRes statusStringResId);
	}

	public MMSDecoderJNIInterface(Listener listener) {
	}

	public static boolean LoadLibrary() {
		return false;
	}

	public boolean initDecoder(String url) {
		return false;
	}

	/** -1: fatal, the decoder never runs here. */
	public int nextIteration() {
		return -1;
	}

	public void releaseResources() {
	}
}
