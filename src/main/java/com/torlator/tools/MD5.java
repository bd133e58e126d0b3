/*
 * Hashes a string with the platform's MessageDigest MD5 and renders the digest as hex; if the
 * algorithm is missing, NoSuchAlgorithmException reaches the caller.
 */
package com.torlator.tools;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as lowercase hex strings.
 */
public class MD5 {

	/**
	 * The string's default-charset bytes are hashed, giving 32 hex digits.
	 */
	public static String hashString(String s) throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("MD5");
		StringBuilder sb = new StringBuilder();
		for (byte b : md.digest(s.getBytes())) {
			// The %02x format pads each byte to two digits, so a 16-byte digest always gives 32
			// characters, and a negative byte such as -1 prints as ff.
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}
}
