/*
 * Hands out XOR-based string decoders, one per secret string, deriving each key by bit-shifting
 * the secret's UTF-8 bytes. getDecoder substitutes a fixed default for a blank secret, derives the
 * key, and builds a new decoder only when none is cached for that secret.
 */
package com.lannora.dictroid.crypto;

import com.lannora.dictroid.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * A cache of {@link StringDecoder} instances. There is one instance per secret
 * key.
 *
 */
public class DecoderCache {

	private final static Map decoderCache = new HashMap();

	private final static Map keyCache = new HashMap();

	/**
	 * @param secretKey
	 * @return the decoder to use
	 */
	public static StringDecoder getDecoder(String secretKey) {
		if (StringUtils.isBlank(secretKey)) {
			secretKey = "0123456789abcdef";
		}
		byte[] key = deriveKey(secretKey);
		StringDecoder decoder = (StringDecoder) keyCache.get(secretKey);
		if (decoder == null) {
			decoder = createDecoder(key);
			keyCache.put(secretKey, decoder);
		}
		return decoder;
	}

	private static byte[] deriveKey(String secretKey) {
		byte[] unobfuscatedBytes = StringUtils.getUtf8Bytes(secretKey);
		byte[] obfuscatedBytes = unobfuscatedBytes;
		for (int i = 0; i < obfuscatedBytes.length; i++) {
			int byteVal = obfuscatedBytes[i];
			// The shift cycles from 1 to 7 with the byte position; for byte 'a' (97) at index 0,
			// 97>>>7 is 0 and 97<<1 is 194, giving (byte)194, which is -62, a one-bit left
			// rotation.
			int rightBits = 1 + (i % 7);
			int leftBits = (8 - rightBits);
			int movedRightBits = byteVal >>> leftBits;
			int movedLeftBits = byteVal << rightBits;
			byteVal = (byte) (movedRightBits + movedLeftBits);
			obfuscatedBytes[i] = (byte) byteVal;
		}
		return obfuscatedBytes;
	}

	private static StringDecoder createDecoder(byte[] key) {
		return new XorDecoder(key);
	}
}
