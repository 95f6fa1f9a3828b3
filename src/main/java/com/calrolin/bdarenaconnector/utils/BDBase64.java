package com.calrolin.bdarenaconnector.utils;

import java.io.IOException;
import java.util.Base64;

/**
 * Base64 as the Arena wire formats use it: encoded without line breaks, decoded ignoring line
 * breaks and other whitespace.
 */
public class BDBase64 {

	public static String encodeBytes(byte[] source) {
		return Base64.getEncoder().encodeToString(source);
	}

	public static byte[] decode(String s) throws IOException {
		try {
			return Base64.getMimeDecoder().decode(s);
		} catch (IllegalArgumentException e) {
			// Malformed input comes out as the checked IOException that callers already handle.
			throw new IOException(e);
		}
	}
}
