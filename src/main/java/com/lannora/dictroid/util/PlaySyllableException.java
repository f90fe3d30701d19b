/*
 * Checked exception carrying the syllable that couldn't be played, which is also named in its
 * message.
 */
package com.lannora.dictroid.util;

public class PlaySyllableException extends Exception {

	public final String syllable;

	public PlaySyllableException(String syllable) {
		super("Could not play syllable: " + syllable);
		this.syllable = syllable;
	}

}
