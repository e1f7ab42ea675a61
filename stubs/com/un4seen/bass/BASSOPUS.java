package com.un4seen.bass;

/**
 * Stand-in for the BASS Opus add-on (native code, not available here): opens the stream through
 * the BASS stand-in, which reads it without decoding.
 */
public class BASSOPUS {
	public static int BASS_OPUS_StreamCreateURL(String url, int offset, int flags, BASS.DOWNLOADPROC proc, Object user) {
		return BASS.BASS_StreamCreateURL(url, offset, flags, proc, user);
	}
}
