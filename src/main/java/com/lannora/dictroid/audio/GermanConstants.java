/*
 * German stop words, lowercase with trailing spaces, turned into the SpaceLanguage that Languages
 * registers as GERMAN.
 */
package com.lannora.dictroid.audio;

public class GermanConstants {
	private static final String[] stopWords = new String[] {
		"jemand ", "jemanden ", "jemandem ", "jemandes ", 
		"um ", "sich ", "fuer ", "mit ", "bei ", "nicht ", 
		"noch ", "ab ", "am ", "an ", "auf ", "aus ", "im ", 
		"in ", "ins ", "der ", "den ", "dem ", "die ", "das ", 
		"jemand ", "jemanden ", "jemandem ", "jemandes ", 
		"ein ", "eine ", "einen ", "einem ", "etwas "
	};

	/**
	 * A null romanization makes getSdkLanguage look up fromCode(null).
	 */
	static final Language language = new SpaceLanguage("de", "Deutsch", "de", stopWords, null);
}
