package com.teltario.socialnetwork.utils.security;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Digests byte arrays, such as a package signature, into fingerprint strings.
 */
public class ByteArrayEncryptor {
	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	/**
	 * Returns the SHA-1 digest as 40 upper-case hex characters with no separators, e.g.
	 * "563F7A37E8C70C48A2D65E08F4BC8FAA1707DB21". Null input, or a runtime without SHA-1, gives
	 * null.
	 */
	public static String encryptToSHA1(byte[] data) {
		if (data == null) {
			return null;
		}
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(data);
			char[] hex = new char[digest.length * 2];
			for (int i = 0; i < digest.length; i++) {
				hex[i * 2] = HEX_DIGITS[(digest[i] >> 4) & 0x0F];
				hex[i * 2 + 1] = HEX_DIGITS[digest[i] & 0x0F];
			}
			return new String(hex);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return null;
	}
}
