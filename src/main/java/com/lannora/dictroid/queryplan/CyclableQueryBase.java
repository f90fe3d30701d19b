/*
 * Holds a list of CyclableQuery entries and a current index into it, and answers getQuery from the
 * entry at that index. cycleEntry advances the index with wrap-around, and index reads and writes
 * go through methods synchronized on the instance. The ready flag starts true when there is
 * something to cycle, at this level or inside one entry, and only setNotReady clears it;
 * SearchResultSource calls that when its first result arrives.
 */
package com.lannora.dictroid.queryplan;

import com.lannora.dictroid.query.SubjectQuery;

import java.util.List;

public abstract class CyclableQueryBase implements QueryProvider {

	// INSTANCE DATA

	protected final SubjectQuery query;
	protected final List queries;
	protected int index = 0;
	protected boolean ready;

	// PUBLIC INTERFACE

	public CyclableQueryBase(final SubjectQuery query, final List queries) {
		this.query = query;
		this.queries = queries;
		if (queries.size() <= 1) {
			index = 0;
		}
		// With one or zero entries, readiness depends on whether any entry can cycle internally,
		// and each element must be a CyclableQuery or the cast fails.
		if (hasSeveralEntries())
			ready = true;
		else
			for (Object object : queries)
				if (((CyclableQuery) object).isCyclable()) {
					ready = true;
					break;
				}
	}

	public void setNotReady() {
		ready = false;
	}

	public boolean isReady() {
		return ready;
	}

	// returns the query at the current index.
	protected synchronized CyclableQuery currentEntry() {
		return (CyclableQuery) queries.get(index);
	}

	// QueryProvider

	@Override
	public synchronized SubjectQuery getQuery() {
		final CyclableQuery entry = currentEntry();
		return entry == null ? query : entry.getQuery();
	}

	// PROTECTED INTERFACE

	protected synchronized boolean hasSeveralEntries() {
		return queries.size() > 1;
	}

	// increases the index to point to the next dict, returns the new
	// query.
	protected synchronized SubjectQuery cycleEntry() {
		if (hasSeveralEntries()) {
			// Wraps after the last entry: with three entries, index 2 becomes (2 + 1) % 3 = 0.
			index = (index + 1) % queries.size();
			return getQuery();
		} else
			throw new IllegalStateException("Attempted to cycle a non-cyclable query");
	}

}
