/*
 * Builds a lowercase hex SHA-1 digest of text. It also gives a device id from the secure
 * ANDROID_ID setting, hashed three times and cached statically for the process.
 */
package com.syrira.android.util;

import android.content.Context;
import android.provider.Settings;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Hasher {

	private static String hashedAndroidId;

	private static String convertToHex(byte[] data) {
		StringBuilder buf = new StringBuilder();
		for (byte b : data) {
			int halfbyte = (b >>> 4) & 0x0F;
			int two_halfs = 0;
			do {
				// Emits the high nibble, then the low nibble, so each byte becomes two lowercase
				// hex digits; 0xA3 becomes "a3".
				buf.append((0 <= halfbyte) && (halfbyte <= 9) ? (char) ('0' + halfbyte) : (char) ('a' + (halfbyte - 10)));
				halfbyte = b & 0x0F;
			} while (two_halfs++ < 1);
		}
		return buf.toString();
	}

	public static String sha1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {

		MessageDigest md;

		md = MessageDigest.getInstance("SHA-1");
		byte[] sha1hash;
		// ISO-8859-1 encodes each char as one byte, so text.length() equals the byte count being
		// hashed.
		md.update(text.getBytes("iso-8859-1"), 0, text.length());
		sha1hash = md.digest();
		return convertToHex(sha1hash);
	}

	public static String getHashedAndroidId(Context c) {
		// Only the first successful call with a context does the work. A null context returns an
		// empty string without caching, while a hashing failure caches the empty string.
		if (hashedAndroidId == null) {
			if (c == null) {
				return "";
			}

			try {
				String s = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);

				// Three rounds of SHA-1, each hashing the previous 40-character hex string; the
				// stored id is the third hex digest.
				for (int i = 0; i < 3; i++) {
					s = Hasher.sha1(s);
				}

				hashedAndroidId = s;
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
				hashedAndroidId = "";
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				hashedAndroidId = "";
			}
		}

		return hashedAndroidId;
	}

	private Hasher() {

	}
}
