/*
 * Query that also carries an optional reading; a non-empty reading alone makes it multi-word, and
 * equality adds a reading check through AppUtils.equalsSafe.
 */
package com.lannora.dictroid.audio;

import com.lannora.dictroid.util.AppUtils;

public class ReadingQuery extends Query {
	public final String reading;

	public ReadingQuery(String queryStr, String reading, String normStr, Language lang) {
		super(queryStr, normStr, lang);
		this.reading = reading;
	}

    @Override
	public boolean isMultiWord() {
		return (reading != null && !"".equals(reading)) || lang.isMultiWord(normalizedStr);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		} else if (!super.equals(o)) {
			// Query equality is checked first, then the type and the reading.
			return false;
		} else if (!(o instanceof ReadingQuery)) {
			return false;
		}
		ReadingQuery that = (ReadingQuery) o;
		if (!AppUtils.equalsSafe(reading, that.reading)) {
			return false;
		}
		return true;
	}
}
