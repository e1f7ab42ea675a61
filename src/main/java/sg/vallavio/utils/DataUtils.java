/*
 * Converts loosely typed stored values to a string, number or boolean. Numbers and booleans
 * convert directly, and other objects go through their trimmed text.
 */
package sg.vallavio.utils;

/**
 * Lenient conversions of stored values (numbers, booleans, strings or null); a value that cannot
 * be converted gives 0, false or null.
 */
public class DataUtils {

	public static String getStringValue(Object o) {
		return o == null ? null : o.toString();
	}

	public static int getIntValue(Object o) {
		// The long is narrowed, so values outside the int range wrap.
		return (int) getLongValue(o);
	}

	public static long getLongValue(Object o) {
		if (o instanceof Number) {
			return ((Number) o).longValue();
		} else if (o instanceof Boolean) {
			return ((Boolean) o) ? 1 : 0;
		} else if (o != null) {
			try {
				return Long.parseLong(o.toString().trim());
			} catch (NumberFormatException e) {
				// Text such as "3.7" fails as a long, so it is parsed as a float and truncated to
				// 3.
				return (long) getFloatValue(o);
			}
		}
		return 0;
	}

	public static float getFloatValue(Object o) {
		if (o instanceof Number) {
			return ((Number) o).floatValue();
		} else if (o instanceof Boolean) {
			return ((Boolean) o) ? 1 : 0;
		} else if (o != null) {
			try {
				return Float.parseFloat(o.toString().trim());
			} catch (NumberFormatException e) {
			}
		}
		return 0;
	}

	public static boolean getBoolValue(Object o) {
		if (o instanceof Boolean) {
			return (Boolean) o;
		} else if (o instanceof Number) {
			return ((Number) o).doubleValue() != 0;
		} else if (o != null) {
			String s = o.toString().trim();
			// Text is true for "true" or "yes" in any case, or for a nonzero number such as "2";
			// "no" and unparseable text give false.
			return "true".equalsIgnoreCase(s) || "yes".equalsIgnoreCase(s) || getFloatValue(s) != 0;
		}
		return false;
	}
}
