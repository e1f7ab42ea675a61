package sg.vallavio.audio.aac;

import sg.vallavio.app.common.RadioactiveApp;

/**
 * Stand-in for the native AAC decoder (a JNI library, not available here). It loads nothing and
 * decodes nothing: the library does not load, and setting the decoder up fails, so a player that
 * tries ends with the codec setup error.
 */
public final class AACDecoderJNIInterface {
	public enum StatusString {
		errADTSFrame(1);

		public final int code;

		StatusString(int _code) { code = _code; }

		public static RadioactiveApp.StringRes GetStringResIdFromCode(int code) {
			return RadioactiveApp.StringRes.Audio_AAC__errSetup_codec;
		}
	}

	public static boolean LoadLibrary() {
		return false;
	}

	public static byte[] CreateSampleBuffer() {
		return new byte[2048 * 2 * 2];
	}

	public static byte[] CreateStreamBuffer() {
		return new byte[8192];
	}

	public boolean isInitDone() {
		return false;
	}

	/** Bytes consumed, or -1: no decoder is available. */
	public int initDecoder(byte[] streamBuffer, int size) {
		return -1;
	}

	public int getSampleRate() {
		return 0;
	}

	public int getChannels() {
		return 0;
	}

	/** Null means the native side failed, which it always does here. */
	public AACDecodedSampleInfo decodeChunk(byte[] streamBuffer, int size, byte[] sampleBuffer) {
		return null;
	}

	public void releaseResources() {
	}
}
