package sg.vallavio.adswizz;

/**
 * An AdsWizz ad that cannot be read: no or an unknown insertion type, or an unknown ad type.
 */
public class AdswizzParserException extends Exception {
	private static final long serialVersionUID = 1L;

	public AdswizzParserException(String message) {
		super(message);
	}
}
