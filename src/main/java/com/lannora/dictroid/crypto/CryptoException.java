package com.lannora.dictroid.crypto;

/**
 * A problem decrypting an encrypted item.
 * 
 */
public class CryptoException extends Exception {

	/**
	 * A checked exception with an optional message and no cause.
	 */
	public CryptoException() {
		super();
	}

	public CryptoException(String message) {
		super(message);
	}
}
