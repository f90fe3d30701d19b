/*
 * XORs each input byte with a cycling key byte, starting at key index length % key.length, and
 * decodes the result as UTF-8; with a 4-byte key, for example, 6 input bytes use key indices 2, 3,
 * 0, 1, 2, 3.
 */
package com.lannora.dictroid.crypto;

import com.lannora.dictroid.util.StringUtils;

class XorDecoder implements StringDecoder {
		
	private final byte[] key;
		
	XorDecoder(byte[] key) {
		this.key = key;
	}
		
	@Override
	public String decode(byte[] obfuscatedBytes) {
		byte[] plainBytes = new byte[obfuscatedBytes.length];
		int keyIndex = obfuscatedBytes.length % key.length;
		byte keyByte;
		int xorByte;
		for (int i = 0; i < obfuscatedBytes.length; i++) {
			keyByte = key[keyIndex];
			xorByte = obfuscatedBytes[i] ^ keyByte;
			plainBytes[i] = (byte) xorByte;
			if (++keyIndex >= key.length) {
				keyIndex = 0;
			}
		}
		return StringUtils.fromUtf8Bytes(plainBytes);
	}
		
}
