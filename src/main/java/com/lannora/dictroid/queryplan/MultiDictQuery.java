/*
 * Cycles through a non-empty list of Pair2 items whose first element is an AbstractSubject and
 * whose second is the SubjectQuery for it. A single index selects the current pair; getQuery and
 * getSubject read from it, and cycle advances it with wrap-around.
 */
package com.lannora.dictroid.queryplan;

import com.lannora.dictroid.query.SubjectQuery;
import com.lannora.dictroid.subject.AbstractSubject;
import com.lannora.dictroid.util.Pair2;

import java.util.List;

public class MultiDictQuery implements CyclableQuery {

	// INSTANCE DATA

	private final SubjectQuery query;
	private final List dictQueryPairs;// dict query pairs
	private int index = 0;

	// PUBLIC INTERFACE

	public MultiDictQuery(final SubjectQuery query, final List dictQueryPairs) {
		// Rejecting an empty list means index 0 points at an element once construction succeeds.
		if (dictQueryPairs == null || dictQueryPairs.isEmpty())
			throw new IllegalArgumentException("dictQueryPairs empty");
		this.query = query;
		this.dictQueryPairs = dictQueryPairs;
	}

	// CyclableQuery (QueryProvider)

	@Override
	public synchronized SubjectQuery getQuery() {

		final Pair2 pair = (Pair2) dictQueryPairs
				.get(index);
		return (SubjectQuery) pair.second;
	}

	// CyclableQuery

	@Override
	public synchronized AbstractSubject getSubject() {
		return (AbstractSubject) ((Pair2) dictQueryPairs.get(index)).first;

	}

	@Override
	public boolean isCyclable() {
		return dictQueryPairs.size() > 1;
	}

	// moves to the next dict, returns its subject.
	@Override
	public synchronized AbstractSubject cycle() {
		if (isCyclable()) {
			// Wraps after the last pair: with two pairs, index 1 becomes (1 + 1) % 2 = 0.
			index = (index + 1) % dictQueryPairs.size();
			return getSubject();
		} else
			throw new IllegalStateException("Attempted to cycle a non-cyclable query");
	}

}
