package sg.vallavio.audio.aac;

import sg.vallavio.app.common.RadioactiveApp;

/**
 * Stand-in for the native AAC decoder's error (the decoder is not available here): carries the
 * status text the player reports when it shuts down.
 */
public class AACDecoderException extends Exception {
	private static final long serialVersionUID = 1L;

	public final RadioactiveApp.StringRes stringMessageResId;

	public AACDecoderException(RadioactiveApp.StringRes _stringMessageResId) {
		super(_stringMessageResId.name());
		stringMessageResId = _stringMessageResId;
	}
}
