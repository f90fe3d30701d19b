/*
 * Base64Codec.decode is called only by framework.ExternalPrefs.decodeIab, as the first step of
 * decoding the purchase value that the legacy external prefs file keeps hidden. By this project's
 * rule no hidden string is decoded, so decode turns nothing into bytes: it always throws the
 * DictroidException that ExternalPrefs already treats as "no value", and a legacy purchase value
 * is never read back.
 */
package com.lannora.dictroid.util;

public class Base64Codec {

	/**
	 * Always throws; see the note at the top of this file.
	 */
	public static byte[] decode(String encoded) throws DictroidException {
		throw new DictroidException("Hidden values are not decoded");
	}
}
