package com.lannora.dictroid.audio;

import com.lannora.dictroid.util.StringUtils;

import java.util.regex.Pattern;

/**
 * How a query is matched against a key, and the helpers for the query wildcards: '*' stands for
 * any run of characters and '#' for exactly one character (in pinyin keys, one tone digit).
 * NONE matches "abc" as it is, PREFIX as "abc*", SUFFIX as "*abc", INFIX as "*abc*" and SPREAD
 * as "*a*b*c*".
 */
public enum MatchMode {
	NONE, PREFIX, SUFFIX, INFIX, SPREAD;

	/**
	 * Matches one wildcard character, '*' or '#'.
	 */
	public static final Pattern WILDCARD_PATTERN = Pattern.compile("[\\*\\#]");

	private static final Pattern WHITESPACE_PATTERN = Pattern.compile("\\s");

	/**
	 * Hanzi queries longer than this many code points are shortened.
	 */
	static final int MAX_HANZI_QUERY_LENGTH = 32;

	/**
	 * Adds this mode's wildcards to the string. SPREAD puts a '*' between the tokens that the
	 * separator regex splits apart, or between code points when the separator is "". With
	 * isQuery the text is trimmed first, so a key built for an exact match ends where the text
	 * does; otherwise spaces that mark word boundaries are kept. Runs of '*' become one.
	 */
	public String normalize(String s, boolean isQuery, String sepRegex) {
		if (isQuery)
			s = s.trim();
		String result;
		switch (this) {
		case PREFIX:
			result = s + '*';
			break;
		case SUFFIX:
			result = '*' + s;
			break;
		case INFIX:
			result = '*' + s + '*';
			break;
		case SPREAD:
			StringBuilder sb = new StringBuilder("*");
			if ("".equals(sepRegex)) {
				for (int i = 0; i < s.length(); ) {
					int cp = s.codePointAt(i);
					i += Character.charCount(cp);
					if (!Character.isWhitespace(cp))
						sb.appendCodePoint(cp).append('*');
				}
			} else {
				for (String token : s.split(sepRegex)) {
					if (token.length() > 0)
						sb.append(token).append('*');
				}
			}
			result = sb.toString();
			break;
		default:
			result = s;
			break;
		}
		return result.replaceAll("\\*{2,}", "*");
	}

	public static boolean containsWildcard(String s) {
		return s.indexOf('*') >= 0 || s.indexOf('#') >= 0;
	}

	public static String stripWildcards(String s) {
		return s.replaceAll("[\\*\\#]", "");
	}

	/**
	 * A string that is a pattern rather than a plain key; same as containsWildcard.
	 */
	public static boolean matches(String s) {
		return containsWildcard(s);
	}

	public static boolean isPlainQuery(String s) {
		return !containsWildcard(s);
	}

	public static boolean isGlob(String s) {
		return containsWildcard(s);
	}

	/**
	 * The pattern in SQLite GLOB syntax: '*' stays, '#' becomes '?', and GLOB's own '?' and '['
	 * are bracketed so that they match themselves. Single quotes are left to the caller.
	 */
	public static String toGlob(String s) {
		return escapeGlob(s, false);
	}

	/**
	 * Like toGlob, but a '*' in the text is literal too; '#' still matches one character. Used for
	 * a literal prefix to which the caller appends its own '*'.
	 */
	public static String escapeGlob(String s) {
		return escapeGlob(s, true);
	}

	private static String escapeGlob(String s, boolean literalStar) {
		StringBuilder sb = new StringBuilder(s.length() + 8);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '#')
				sb.append('?');
			else if (c == '?' || c == '[' || (c == '*' && literalStar))
				sb.append('[').append(c).append(']');
			else
				sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * The pattern in SQL LIKE syntax inside single quotes: '*' becomes '%', '#' becomes '_' and a
	 * single quote is doubled.
	 */
	public static String escapeLike(String s) {
		return s.replace('*', '%').replace('#', '_').replace("'", "''");
	}

	/**
	 * True when nothing but wildcards and whitespace is left to search for.
	 */
	public static boolean isEmpty(String s) {
		return s == null || StringUtils.isBlank(stripWildcards(s));
	}

	public static boolean isSingleToken(String s) {
		return !WHITESPACE_PATTERN.matcher(s).find();
	}

	/**
	 * True when the text ends in something other than a letter or digit, e.g. a wildcard, so its
	 * last word is finished and needs no wildcard to match longer words.
	 */
	public static boolean isComplete(String s) {
		return s.length() > 0 && !Character.isLetterOrDigit(s.charAt(s.length() - 1));
	}

	public static boolean isNumeric(String s) {
		return s.matches("\\d+");
	}

	/**
	 * Trims the text, drops control characters and turns each run of whitespace into one space;
	 * hanzi and punctuation are kept.
	 */
	public static String normalize(String s) {
		return s.replaceAll("[\\p{Cntrl}&&[^\\s]]+", "").replaceAll("\\s+", " ").trim();
	}

	/**
	 * The text with its wildcards removed and trimmed.
	 */
	public static String sanitize(String s) {
		return stripWildcards(s).trim();
	}

	public static boolean needsShortening(String s) {
		return StringUtils.codePointCount(s) > MAX_HANZI_QUERY_LENGTH;
	}

	/**
	 * Keeps the first MAX_HANZI_QUERY_LENGTH code points and marks the cut with the ellipsis.
	 */
	public static String shorten(String s, String ellipsis) {
		return !needsShortening(s) ? s
				: StringUtils.substringCodePoints(s, 0, MAX_HANZI_QUERY_LENGTH) + ellipsis;
	}

	/**
	 * A pinyin form that already ends in a '*' and so needs no other wildcard after it.
	 */
	public static boolean isFullSpread(String form) {
		return form.endsWith("*");
	}

	/**
	 * A pinyin query of at most one character, whose only syllable must be complete.
	 */
	public static boolean isSingular(String s) {
		return s.length() <= 1;
	}

	/**
	 * A syllable split without any letter (only wildcards and tone digits), which would match
	 * every key.
	 */
	public static boolean isExcluded(String match) {
		return !StringUtils.containsLetter(match);
	}
}
