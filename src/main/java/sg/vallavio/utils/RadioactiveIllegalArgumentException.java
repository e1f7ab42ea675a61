package sg.vallavio.utils;

/**
 * Thrown when data (e.g. a station without a valid stream) cannot make a valid object.
 */
public class RadioactiveIllegalArgumentException extends IllegalArgumentException {
	private static final long serialVersionUID = 1L;
}
