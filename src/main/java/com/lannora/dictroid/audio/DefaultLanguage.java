/*
 * Fallback Language that Languages.forCode creates for unregistered codes: its queries become
 * SimpleQuery objects, and a query is multi-word when it contains a space.
 */
package com.lannora.dictroid.audio;

/** For any space-limited alphabetic language. */
class DefaultLanguage extends Language {

    DefaultLanguage(String code, String name, String sdkCode, String romanization) {
    	super(code, name, sdkCode, romanization);
    }
	
	@Override
	public Query createQuery(String queryStr) {
		return createSimpleQuery(queryStr);
	}

	public SimpleQuery createSimpleQuery(String queryStr) {
		// Each run of spaces or listed punctuation becomes one space, so "foo, bar." becomes "foo
		// bar ".
		String queryStrNorm = queryStr.replaceAll("[ ,;:.\\-?'\"\\[\\](){}<>*_]+", " ");
		return new SimpleQuery(queryStr, queryStrNorm, this);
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
