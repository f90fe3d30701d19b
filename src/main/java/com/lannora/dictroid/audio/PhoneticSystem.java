/*
 * Lists the ways a reading can be displayed, each with a display label. formatForDisplay works on
 * a space-separated reading. PINYIN converts each syllable to tone marks and ZHUYIN converts it to
 * zhuyin, both through PinyinUtils. PIN1YIN1 returns the reading unchanged, and NONE or a null
 * reading yields an empty string.
 */
package com.lannora.dictroid.audio;

public enum PhoneticSystem {

	PINYIN("p\u012bny\u012bn"), PIN1YIN1("pin1yin1"), ZHUYIN(
			Character.toString((char) 12549) + (char) 12550 + (char) 12551 + (char) 12552 + " (zhuyin)"), NONE("none");

	public final String label;

	PhoneticSystem(String label) {
		this.label = label;
	}

	public String formatForDisplay(String reading) {
		if (reading == null)
			return "";
		String displayStr;
		switch (this) {
		case PINYIN:
			displayStr = PinyinUtils.formatSyllables(reading);
			break;
		case PIN1YIN1:
			displayStr = reading;
			break;
		case ZHUYIN:
			displayStr = PinyinUtils.toZhuyinSyllables(reading);
			break;
		case NONE:
			displayStr = "";
			break;
		default:
			throw new IllegalStateException("Unknown DisplayType: " + this);
		}
		return displayStr;
	}

	public boolean isZhuyin() {
		return this == ZHUYIN;
	}

	public boolean hasToneSymbols() {
		return this == ZHUYIN || this == PIN1YIN1;
	}

}
