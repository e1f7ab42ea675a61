package sg.vallavio.audio.aac;

/**
 * Stand-in for the native AAC decoder's result of one decodeChunk call (the decoder is not
 * available here, so none is ever made).
 */
public final class AACDecodedSampleInfo {
	public int bufferConsumed;
	public int error;
	public int sampleBufferSize;
}
