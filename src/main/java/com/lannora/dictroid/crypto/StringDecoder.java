package com.lannora.dictroid.crypto;

/**
 * De-obfuscates byte arrays into strings.
 */
public interface StringDecoder {

	/**
	 * @param encryptedData the bytes to decode
	 * @return the decoded data
	 */
	public String decode(byte[] encryptedData);

}
