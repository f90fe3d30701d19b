/*
 * Hanzi helpers built on Unicode block regexes: detecting and locating Hanzi, reducing text to its
 * Hanzi, and masking one Hanzi string against another. The class also holds the shared Chinese
 * language and spec instances and a table from punctuation to fullwidth forms.
 */
package com.lannora.dictroid.audio;

import android.util.Log;

import com.lannora.dictroid.util.StringUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HanziUtil {

	@SuppressWarnings("unused")
	private static final String TAG = HanziUtil.class.getSimpleName();

	public static final ChineseSpec chineseSpec = new ChineseSpec();
	
	/**
	 * Hanzi covers the unified ideograph blocks, extensions A and B, the private use area and the
	 * range 2A700-2B81F; the CJK pattern adds the compatibility, radical and symbol blocks.
	 */
	public static final Pattern
		HANZI_PATTERN = Pattern.compile("[\\p{InCJK_UNIFIED_IDEOGRAPHS}\\p{InCJK_UNIFIED_IDEOGRAPHS_EXTENSION_A}\\p{InCJK_UNIFIED_IDEOGRAPHS_EXTENSION_B}\\p{InPRIVATE_USE_AREA}\\x{2A700}-\\x{2B81F}]+"),
		CJK_PATTERN = Pattern.compile("[\\p{InCJK_COMPATIBILITY}\\p{InCJK_COMPATIBILITY_FORMS}\\p{InCJK_COMPATIBILITY_IDEOGRAPHS}\\p{InCJK_COMPATIBILITY_IDEOGRAPHS_SUPPLEMENT}\\p{InCJK_RADICALS_SUPPLEMENT}\\p{InCJK_SYMBOLS_AND_PUNCTUATION}\\p{InCJK_UNIFIED_IDEOGRAPHS}\\p{InCJK_UNIFIED_IDEOGRAPHS_EXTENSION_A}\\p{InCJK_UNIFIED_IDEOGRAPHS_EXTENSION_B}\\p{InPRIVATE_USE_AREA}\\x{2A700}-\\x{2B81F}]+"),
	BOPOMOFO_PATTERN = Pattern.compile("[\\p{InBOPOMOFO}\\p{InBOPOMOFO_EXTENDED}]+");
	/**
	 * Complement of the Hanzi set that also keeps '#' and '*', so those characters survive
	 * replaceNonHanzi.
	 */
	private static final Pattern NON_HANZI_PATTERN = Pattern.compile("[^\\#\\*\\p{InCJK_UNIFIED_IDEOGRAPHS}\\p{InCJK_UNIFIED_IDEOGRAPHS_EXTENSION_A}\\p{InCJK_UNIFIED_IDEOGRAPHS_EXTENSION_B}\\p{InPRIVATE_USE_AREA}\\x{2A700}-\\x{2B81F}]+");
	
	static final ChineseLanguage chineseLanguage = new ChineseLanguage();
	
	/**
	 * Maps ASCII punctuation and curly quotes to fullwidth forms; both curly quotes map to the
	 * same character.
	 */
	@SuppressWarnings("boxing")
	public static final Map FULLWIDTH_MAP = new HashMap();
	
	static {
		FULLWIDTH_MAP.put(' ', '\u3000');
		FULLWIDTH_MAP.put(',', '\uff0c');
		FULLWIDTH_MAP.put('!', '\uff01');
		FULLWIDTH_MAP.put('?', '\uff1f');
		FULLWIDTH_MAP.put(';', '\uff1b');
		FULLWIDTH_MAP.put(':', '\uff1a');
		FULLWIDTH_MAP.put('(', '\uff08');
		FULLWIDTH_MAP.put(')', '\uff09');
		FULLWIDTH_MAP.put('[', '\uff3b');
		FULLWIDTH_MAP.put(']', '\uff3d');
		FULLWIDTH_MAP.put('.', '\u3002');
		FULLWIDTH_MAP.put('\u201c', '\uff02');
		FULLWIDTH_MAP.put('\u201d', '\uff02');
	}
	
	private static final List REGION_CODES = Arrays.asList("hk", "mo", "tw");

	private static final Pattern NON_CJK_SYMBOL_PATTERN = Pattern.compile("[^\\p{InCJK_SYMBOLS_AND_PUNCTUATION}]");

	public static boolean containsHanzi(CharSequence s) {
		return s == null ? false : HANZI_PATTERN.matcher(String.valueOf(s)).find();
	}

	/**
	 * Returns the start of the first Hanzi run at or after offset, or -1; Matcher.find(int) throws
	 * IndexOutOfBoundsException for an offset outside the string.
	 */
	public static int indexOfHanzi(String s, int offset) {
		Matcher m = HANZI_PATTERN.matcher(s);
		return !m.find(offset) ? -1 : m.start();
	}

	public static String replaceNonHanzi(String s, String r) {
		// Each run collapses to a single r, so one strip per end is enough: "x中y文!" with an
		// ellipsis becomes "中…文".
		s = NON_HANZI_PATTERN.matcher(s).replaceAll(r);
		if (s.startsWith(r)) s = s.substring(r.length());
		if (s.endsWith(r)) s = s.substring(0, s.length() - r.length());
		return s;
	}

	public static String applyHanziMask(final String hanzi, final String mask) {
		if (hanzi == null) {
			return null;
		} else if (StringUtils.isBlank(hanzi)) {
			return "";
		} else if (mask == null) {
			return hanzi;
		} else if (hanzi.equals(mask)) {
			return null;
		} else if (StringUtils.codePointCount(hanzi) != StringUtils.codePointCount(mask)) {
			Log.w(TAG, "hanzi and hanzi mask have different lengths: " + hanzi + ", " + mask);
			return hanzi;
		}
		// Walks both strings by code point so supplementary ideographs stay whole; a position
		// equal in both becomes '-' or stays an ellipsis, and a differing one keeps the hanzi
		// character, so "ABC" masked by "AXC" gives "-B-".
		StringBuilder sb = new StringBuilder();
		int i = 0, j = 0;
		while (i < hanzi.length() && j < mask.length()) {
			int c1 = hanzi.codePointAt(i);
			int l1 = Character.charCount(c1);
			i += l1;
			int c2 = mask.codePointAt(j);
			int l2 = Character.charCount(c2);
			j += l2;
			
			if (c1 == c2) {
				if (c1 == 0x2026) sb.append('\u2026');
				else sb.append('-');
			} else {
				sb.append(hanzi.substring(i-l1, i));
			}
		}
		return sb.toString();
	}

}
