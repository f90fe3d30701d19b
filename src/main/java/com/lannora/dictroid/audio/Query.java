/*
 * Base query holding the raw string, its normalized form and the language in final fields; all
 * three must be non-null, equality compares all three, and subclasses decide what counts as
 * multi-word.
 */
package com.lannora.dictroid.audio;

public abstract class Query {
	public final Language lang;
	public final String queryStr, normalizedStr;
	
	public Query(String queryStr, String normalizedStr, Language lang) {
		// Each missing argument throws a NullPointerException that names it.
		if (null == queryStr) { throw new NullPointerException("queryStr null"); }
		if (null == normalizedStr) { throw new NullPointerException("normalizedStr null"); }
		if (null == lang) { throw new NullPointerException("lang null"); }
		this.queryStr = queryStr;
		this.normalizedStr = normalizedStr;
		this.lang = lang;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		} else if (!(o instanceof Query)) {
			return false;
		}
		Query that = (Query) o;
		if (!queryStr.equals(that.queryStr)) {
			return false;
		} else if (!normalizedStr.equals(that.normalizedStr)) {
			return false;
		} else if (!lang.equals(that.lang)) {
			return false;
		}
		return true;
	}

	public abstract boolean isMultiWord();
}
