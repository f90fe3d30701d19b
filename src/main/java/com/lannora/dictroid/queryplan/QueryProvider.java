/*
 * Single-method contract for anything that hands out the current SubjectQuery.
 */
package com.lannora.dictroid.queryplan;

import com.lannora.dictroid.query.SubjectQuery;

public interface QueryProvider {

	public abstract SubjectQuery getQuery();

}
