/*
 * Query with no extra data, whose multi-word test is left to its language on the normalized
 * string.
 */
package com.lannora.dictroid.audio;

public class SimpleQuery extends Query {

	public SimpleQuery(String queryStr, String normStr, Language lang) {
		super(queryStr, normStr, lang);
	}

	@Override
	public boolean isMultiWord() {
		return lang.isMultiWord(normalizedStr);
	}
}
