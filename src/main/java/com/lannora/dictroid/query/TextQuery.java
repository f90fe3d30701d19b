/*
 * Free-text query with an optional filter and an optional subject code. Equality and hash cover
 * only the query string and the filter, so copies that differ only in subject code are equal.
 */
package com.lannora.dictroid.query;

import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.Language;

public class TextQuery extends SubjectQuery {

    public boolean hasNoFilter() {
        return filter == null;
    }

    /**
     * Unlike the base class, this never rejects a different subject code; it returns a copy
     * carrying the new one.
     */
    @Override
    public SubjectQuery switchSubjectCode(Language subjectCode) {
        return copyWithSubjectCode(subjectCode);
    }

    public TextQuery(String queryStr) {
		this(queryStr, null, null);
	}

	public TextQuery(String queryStr, com.lannora.dictroid.audio.Language filter, Language subjectCode) {
		super();
		if (queryStr == null) throw new NullPointerException("queryStr null");
		this.queryStr = queryStr;
		this.filter = filter;
		this.subjectCode = subjectCode;
	}


	public Language subjectCode() {
		return subjectCode;
	}


	/**
	 * Seeds from the base value 17, then mixes in the query string and, if present, the filter
	 * with multiplier 37, giving 17·37 + queryStr.hashCode() when there is no filter.
	 */
	@Override
	public int hashCode() {
		int hashCode = super.hashCode();
		hashCode = (hashCode * 37) + queryStr.hashCode();
		if (filter != null) hashCode = (hashCode * 37) + filter.hashCode(); 
		return hashCode;
	}

	/**
	 * The base class equals accepts any SubjectQuery, so the instanceof check here is what
	 * restricts equality to other TextQuery instances.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == this) return true;
		if (!super.equals(o)) return false;
		if (!(o instanceof TextQuery)) return false;
		TextQuery other = (TextQuery) o;
		if (!AppUtils.equalsSafe(queryStr, other.queryStr)) return false;
		if (!AppUtils.equalsSafe(filter, other.filter)) return false;
		return true;
	}

	@Override
	public String toString() {
		String str = getClass().getSimpleName();
		if (queryStr != null) str += ":" + queryStr;
		if (filter != null) str += ":" + filter;
		return str;
	}

	/**
	 * Returns this unchanged when the subject code already matches, so callers can compare by
	 * identity to see whether anything changed.
	 */
	public TextQuery copyWithSubjectCode(Language subjectCode) {
		if (AppUtils.equalsSafe(this.subjectCode, subjectCode)) return this;
		return new TextQuery(queryStr, filter, subjectCode);
	}
	

	/**
	 * Like copyWithSubjectCode, a new instance is created only when the filter actually differs.
	 */
	public TextQuery withFilter(com.lannora.dictroid.audio.Language filter) {
		if (!AppUtils.equalsSafe(this.filter, filter)) {
			return new TextQuery(queryStr, filter, subjectCode);
		} else {
			return this;
		}
	}
	
	final private Language subjectCode;
	final public com.lannora.dictroid.audio.Language filter;
	final public String queryStr;

}
