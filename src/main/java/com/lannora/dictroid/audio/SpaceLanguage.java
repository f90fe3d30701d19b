/*
 * Language for space-separated text with a particle list; QueryNormalizer.parseQuery turns its
 * queries into ReadingQuery objects, and its normalization and multi-word test match
 * DefaultLanguage.
 */
package com.lannora.dictroid.audio;

/** For any space-limited alphabetic language. */
public class SpaceLanguage extends Language {
	/**
	 * Lowercase stop words with trailing spaces, as the constants classes supply them.
	 */
	public final String[] particles;

	@Override
	public Query createQuery(String queryStr) {
		return createSplitQuery(queryStr);
	}

	public SpaceLanguage(String code, String name, String sdkCode, String[] particles, String romanization) {
		super(code, name, sdkCode, romanization);
		this.particles = particles;
	}
	
	public ReadingQuery createSplitQuery(String queryStr) {
		return QueryNormalizer.parseQuery(queryStr, particles, this);
	}

	@Override
	public String normalize(String string, boolean isQuery,
			MatchMode matchMode, boolean isNovice) {
		return matchMode.normalize(string, isQuery, "[ ,;:.\\-?'\"\\[\\](){}<>*_]+");
	}

	@Override
	public boolean isMultiWord(String query) {
		return query.trim().contains(" ");
	}
}
