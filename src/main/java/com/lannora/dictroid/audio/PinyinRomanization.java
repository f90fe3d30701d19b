/*
 * Language for numbered-tone pinyin. createQuery parses patterns into PinyinIndexEntry objects,
 * normalize wraps a comma-separated index string in match-mode wildcards, and isMultiWord counts
 * syllables with PinyinUtils.
 */
package com.lannora.dictroid.audio;

/**
 * Pinyin romanization of Chinese.
 */
public class PinyinRomanization extends Language {

	PinyinRomanization() {
		super("zh-Latn-pinyin", "pin1yin1", "py", "zh");
	}

	public PinyinIndexEntry parsePattern(String pattern) {
		return PinyinIndexEntry.parseEntry(pattern);
	}
	
	@Override
	public Query createQuery(String pattern) {
		return parsePattern(pattern);
	}

	/**
	 * Surrounds the comma-separated index string with the '*' and, if
	 * {@code keyMidHasName}, '%' wildcards of the match mode; optionally
	 * removes the commas.
	 */
	@Override
	public String normalize(String indexString, boolean keyMidHasName, MatchMode mode, boolean removeSpaces) {
		String keyStart, keyEnd;
		switch (mode) {
		case SPREAD:
			keyStart = "*,";
			// SPREAD also puts '*' between syllables: "ni3,hao3" becomes "*,ni3,*,hao3,*".
			indexString = indexString.replaceAll("\\,", ",*,");
			keyEnd = ",*";
			break;
		case SUFFIX:
			keyStart = "*,";
			if (keyMidHasName)
				indexString = "%," + indexString;
			keyEnd = "";
			break;
		case PREFIX:
			// PREFIX with a mid name: "ni3,hao3" becomes "ni3,hao3,%,*", or "ni3hao3%*" when
			// removeSpaces drops the commas.
			keyStart = "";
			if (keyMidHasName)
				indexString += ",%";
			keyEnd = ",*";
			break;
		case INFIX:
			keyStart = "*,";
			if (keyMidHasName)
				indexString = "%," + indexString + ",%";
			keyEnd = ",*";
			break;
		default:
			// Modes not listed above add no wildcards.
			keyStart = keyEnd = "";
			break;
		}
		indexString = keyStart + indexString + keyEnd;
		return removeSpaces ? indexString.replaceAll(",", "") : indexString;
	}

	@Override
	public boolean isMultiWord(String input) {
		return PinyinUtils.countSyllables(input) > 1;
	}

}
