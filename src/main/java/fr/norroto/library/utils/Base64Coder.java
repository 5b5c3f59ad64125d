package fr.norroto.library.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Base64 of a string's UTF-8 bytes, on one line, as HTTP Basic authorization wants it.
 */
public class Base64Coder {
	public static String encodeString(String s) {
		// Without NO_WRAP, the encoder would break the result with newlines.
		return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}
}
