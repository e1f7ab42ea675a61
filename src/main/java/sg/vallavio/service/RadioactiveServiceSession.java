package sg.vallavio.service;

import java.util.HashMap;

/**
 * Values kept in memory for as long as the service process lives (for example the sleep timer
 * label), so screens rebuilt by the activity find them again. Binder calls reach it from several
 * threads, hence the lock on every access. An unknown key reads as null.
 */
public final class RadioactiveServiceSession {
	private static final HashMap<String, String> values = new HashMap<String, String>();

	public static synchronized String getValue(String key) {
		return values.get(key);
	}

	public static synchronized void setValue(String key, String value) {
		values.put(key, value);
	}

	public static synchronized void reset() {
		values.clear();
	}
}
