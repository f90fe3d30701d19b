/*
 * Holds the English stop words, each lowercase with a trailing space, the English SpaceLanguage
 * built on them, and a shared EnglishSpec.
 */
package com.lannora.dictroid.audio;

public class EnglishConstants {
	//lowercase
	public static final String[] stopWords = new String[] {
		"sth ", "to ", "not ", "not to ", "be ", "become ", "it ", "is ", "its ", "it's ", "is it ", "in ", "on ", "at ",
		"a ", "an ", "sb ", "sbs ", "sb's ", "the ", "no ",
	};

	static final Language language = new SpaceLanguage("en", "English", "en", stopWords, "en");
	public static final EnglishSpec englishSpec = new EnglishSpec();
}
