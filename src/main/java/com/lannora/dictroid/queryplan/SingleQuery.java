/*
 * Fixed QueryProvider that returns the one SubjectQuery given at construction on every call.
 */
package com.lannora.dictroid.queryplan;

import com.lannora.dictroid.query.SubjectQuery;

public class SingleQuery implements QueryProvider {

	// INSTANCE DATA

	private final SubjectQuery query;

	// PUBLIC INTERFACE

	public SingleQuery(final SubjectQuery query) {
		this.query = query;
	}

	// QueryProvider

	@Override
	public SubjectQuery getQuery() {
		return query;
	}

}
