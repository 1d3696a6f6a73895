/*
 * Computes the MD5 of a string's UTF-8 bytes as lowercase hex.
 */
package ru.calbeto.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Хэш-суммы строк.
 */
public class Digests {

	/**
	 * MD5 текста в UTF-8, шестнадцатеричной строкой в нижнем регистре.
	 */
	public static String digest(String text) {
		try {
			byte[] hash = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			// Masking turns each signed byte into an int from 0 to 255, so -1 prints as ff; the 16
			// bytes give 32 characters.
			for (byte b : hash)
				sb.append(String.format("%02x", b & 0xFF));
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
