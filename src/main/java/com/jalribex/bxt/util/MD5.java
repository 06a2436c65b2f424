/*
 * Returns the MD5 digest of a string's UTF-8 bytes as 32 upper-case hex characters.
 */
package com.jalribex.bxt.util;

import java.security.MessageDigest;

/**
 * MD5摘要，大写十六进制
 */
public final class MD5 {
	public static String encrypt(String value) {
		try {
			byte[] bytes = MessageDigest.getInstance("MD5").digest(value.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : bytes) {
				// Masking makes the byte unsigned and %02X pads it to two digits, so -1 gives FF
				// and 10 gives 0A.
				sb.append(String.format("%02X", b & 0xFF));
			}
			return sb.toString();
		} catch (Exception ex) {
			// Checked exceptions from the digest lookup or the encoding surface as an unchecked
			// exception.
			throw new IllegalStateException(ex);
		}
	}
}
