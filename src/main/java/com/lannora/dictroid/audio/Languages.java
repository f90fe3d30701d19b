/*
 * Registry from language code to Language: the built-in languages are registered at class load,
 * and forCode creates and registers a DefaultLanguage for any unknown code.
 */
package com.lannora.dictroid.audio;

import java.util.HashMap;
import java.util.Map;

public class Languages {

	/**
	 * Declared before the constants below so that the map exists when their initializers call
	 * register.
	 */
	private static final Map registry = new HashMap();
	
	public static final Language
		ENGLISH = register(EnglishConstants.language),
		GERMAN = register(GermanConstants.language);
	public static final ChineseLanguage
		CHINESE = (ChineseLanguage) register(HanziUtil.chineseLanguage);
	public static final PinyinRomanization
		DEFAULT_LANG = (PinyinRomanization) register(PinyinUtils.romanization);

	static Language create(String code, String name, String sdkCode, String romanization) {
		final Language result;
		if (code == null || code.trim().equals("")) {
			result = null;
		} else {
			code = code.trim();
			name = name == null || name.trim().equals("") ? code : name.trim();
			Language lang = new DefaultLanguage(code, name, sdkCode, romanization);
			result = lang;
		}
		return result;
	}
	
	public static Language forCode(String code) {
		final Language result;
		if (code == null || code.trim().equals("")) {
			result = null;
		} else {
			// A "_p" suffix is dropped, so "en_p" resolves to ENGLISH.
			if (code.endsWith("_p")) {
				code = code.substring(0, code.length()-2);
			}
			result = (Language) registry.get(code);
			if (result == null) {
				// The new language uses the code as its name and the code's first two characters
				// as its SDK code, so a one-character code throws here.
				Language lang = create(code, code, code.substring(0,2), null);
				register(lang);
				return lang;
			}
		}
		return result;
	}
	
	public static Language register(Language lang) {
		registry.put(lang.getCode(), lang);
		return lang;
	}
}
