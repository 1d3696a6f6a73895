/*
 * Encrypts text as UTF-8 bytes with AES in CBC mode with PKCS5 padding and returns one unwrapped
 * Base64 line; decrypt reverses each step. A null or zero-length key passes the text through
 * unchanged in both directions. cipher builds a fresh Cipher on each call, so calls share no
 * cipher state.
 */
package ru.calbeto.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Шифрование протокола: AES/CBC/PKCS5Padding с заданными ключом и IV, шифротекст в Base64 одной
 * строкой. С пустым ключом текст передаётся как есть.
 */
public class CryptoUtils {

	static CryptoUtils instance = new CryptoUtils();

	public static CryptoUtils getInstance() {
		return instance;
	}

	public String encrypt(String text, byte[] key, byte[] iv) throws NoSuchAlgorithmException,
			NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException,
			IllegalBlockSizeException, BadPaddingException {
		if (key == null || key.length == 0)
			return text;
		byte[] data = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(text.getBytes(StandardCharsets.UTF_8));
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	public String decrypt(String text, byte[] key, byte[] iv) throws NoSuchAlgorithmException,
			NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException,
			IllegalBlockSizeException, BadPaddingException {
		if (key == null || key.length == 0)
			return text;
		// Decoding with DEFAULT also accepts Base64 split over several lines, so both the single
		// line from encrypt and wrapped input decode.
		byte[] data = cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(Base64.decode(text, Base64.DEFAULT));
		return new String(data, StandardCharsets.UTF_8);
	}

	Cipher cipher(int mode, byte[] key, byte[] iv) throws NoSuchAlgorithmException,
			NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// The key must be 16, 24 or 32 bytes and the IV 16 bytes, otherwise init throws
		// InvalidKeyException or InvalidAlgorithmParameterException.
		cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		return cipher;
	}
}
