package com.lannora.dictroid.crypto;

import android.util.Base64;

import com.lannora.dictroid.util.StringUtils;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encodes preference values for storage, bound to one app on one device: AES/CBC with a key
 * hashed from the codec key, the package name and the device id, and a fresh IV before each
 * value, all in Base64. Values stored through it are not read back in plain text, so there is no
 * decoder.
 */
public class KeyedCodec {

	private final SecretKeySpec secretKey;

	private final SecureRandom random = new SecureRandom();

	public KeyedCodec(String key, String packageName, String deviceId) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(
					StringUtils.getUtf8Bytes(key + "|" + packageName + "|" + deviceId));
			this.secretKey = new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Null gives null.
	 */
	public String encode(String value) {
		if (value == null) {
			return null;
		}
		try {
			byte[] iv = new byte[16];
			this.random.nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, this.secretKey, new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(StringUtils.getUtf8Bytes(value));
			byte[] out = new byte[iv.length + encrypted.length];
			System.arraycopy(iv, 0, out, 0, iv.length);
			System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
			return Base64.encodeToString(out, Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
