package com.lannora.dictroid.audio;

import com.lannora.dictroid.util.StringUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QueryNormalizer {

	private static final Pattern wordPattern = Pattern.compile("\\b[a-z0-9]+\\b");

	/**
	 * Tokens are runs of lower-case letters, digits, '#' or '*'. Any other character separates
	 * tokens, so "ni, hao!" becomes "ni hao".
	 */
	private static final Pattern tokenPattern = Pattern.compile("(?:[a-z0-9]|[\\#\\*])+");

	/**
	 * Lower-cases the query, strips apostrophes and diacritics and joins its
	 * alphanumeric/wildcard tokens with single spaces. A trailing space in the
	 * input is kept.
	 * 
	 * @param queryStr
	 * @return null if {@code queryStr} is null
	 */
	public static String normalize(String queryStr) {
		if (queryStr == null)
			return null;
		// Apostrophes are dropped before tokenizing so that "xi'an" stays one token, "xian",
		// rather than splitting in two.
		String normalized = queryStr.trim().toLowerCase().replaceAll("'", "");
		if (normalized.length() == 0)
			return normalized;
		// This runs before tokenizing because the token pattern accepts only a-z, not accented
		// letters.
		normalized = StringUtils.removeDiacritics(normalized);
		Matcher matcher = tokenPattern.matcher(normalized);
		// Input with no token at all, e.g. "?!", gives "" rather than the trimmed input.
		if (!matcher.find())
			return "";
		StringBuilder sb = new StringBuilder();
		do {
			String token = matcher.group();
			if (sb.length() > 0)
				sb.append(' ');
			sb.append(token);
		} while (matcher.find());
		normalized = sb.toString().trim();
		// The raw input is tested, so "ni hao " gives "ni hao " while "ni hao" gives "ni hao".
		if (queryStr.endsWith(" "))
			normalized += " ";
		return normalized;
	}

	/**
	 * Normalizes the query and, if it has more than one word, strips the given
	 * prefixes from its start; the stripped prefixes are passed on separately.
	 * 
	 * @param queryStr
	 * @param rodPrefixes
	 * @param lang
	 * @return
	 */
	public static ReadingQuery parseQuery(String queryStr, String[] rodPrefixes, Language lang) {
		String prefix = null;
		/*
		 * Short-circuit if query is null/empty/whitespace
		 */
		if (StringUtils.isBlank(queryStr))
			return new ReadingQuery(queryStr, null, "", lang);
		/*
		 * Normalize the query
		 */
		String normalized = normalize(queryStr);
		if (normalized.equals("") || rodPrefixes == null || rodPrefixes.length == 0)
			return new ReadingQuery(queryStr, null, normalized, lang);
		int firstSpaceIdx = normalized.indexOf(" ");
		// Prefixes are stripped only when a space sits inside the query, i.e. there are at least
		// two words; "ni " keeps its text.
		if (firstSpaceIdx > 0 && firstSpaceIdx < normalized.length() - 1)
			for (String rodPrefix : rodPrefixes) {
				if (!normalized.startsWith(rodPrefix))
					continue;
				// Prefixes are tried in array order against the already stripped text, so several
				// can be removed; they are collected space-separated.
				normalized = normalized.substring(rodPrefix.length()).trim();
				if (prefix == null)
					prefix = "";
				else if (!prefix.endsWith(" "))
					prefix += " ";
				prefix += rodPrefix;
			}
		return new ReadingQuery(queryStr, prefix, normalized, lang);
	}

}
