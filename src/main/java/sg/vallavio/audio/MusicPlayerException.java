package sg.vallavio.audio;

import sg.vallavio.app.common.RadioactiveApp;

/**
 * A stream that cannot be played; the message names the status text that tells why.
 */
public class MusicPlayerException extends Exception {
	private static final long serialVersionUID = 1L;

	public MusicPlayerException(RadioactiveApp.StringRes stringMessageResId) {
		super(stringMessageResId.name());
	}
}
