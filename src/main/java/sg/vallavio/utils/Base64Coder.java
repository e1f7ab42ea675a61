/*
 * Encodes and decodes standard padded Base64 with java.util.Base64; encodeString first turns text
 * into UTF-8 bytes.
 */
package sg.vallavio.utils;

import java.nio.charset.Charset;
import java.util.Base64;

/**
 * Standard Base64 (RFC 4648, with padding), through the JDK's coder.
 */
public class Base64Coder {

	public static char[] encode(byte[] in) {
		return Base64.getEncoder().encodeToString(in).toCharArray();
	}

	public static byte[] decode(String s) {
		// Invalid Base64 throws IllegalArgumentException.
		return Base64.getDecoder().decode(s);
	}

	public static String encodeString(String s) {
		return new String(encode(s.getBytes(Charset.forName("UTF-8"))));
	}
}
