/*
 * Runs a StatementList and streams every fetched cursor into an EntryAppendable through an
 * EntryAppender whose createEntry calls this class's createEntry. Calling appendCursor with null
 * passes only a null entry to the appendable, and its answer serves as the cancellation check
 * before the statements, between them and inside each fetch.
 */
package com.lannora.dictroid.results;

import android.database.Cursor;

import com.lannora.dictroid.entry.Entry;
import com.lannora.dictroid.query.Statement;
import com.lannora.dictroid.query.StatementList;
import com.lannora.dictroid.util.Pair2;
import com.lannora.dictroid.util.Readiness;


public abstract class EntryListLoader {

	private static final int FETCH_READINESS_CHECK_PERIOD = 100;

	// INSTANCE DATA

	final EntryAppender appender;

	// PUBLIC INTERFACE

	public EntryListLoader(final EntryAppendable entryAppendable) {
		if (entryAppendable == null)
			throw new NullPointerException("entryAppendable null");
		this.appender = new EntryAppender(entryAppendable) {

			@Override
			protected Entry createEntry(Cursor cursor) {
				return EntryListLoader.this.createEntry(cursor);
			}
		};
	}

	/**
	 * @return false if loading was cancelled or a fetch failed, true otherwise
	 */
	public boolean load(final StatementList statements) {
		if (!appender.appendCursor(null))
			return false;
		if (statements != null) {
			Readiness cancelCheck = new Readiness() {

				@Override
				public boolean isReady() {
					return !appender.appendCursor(null);
				}
			};
			// Statements run in order; each one is fetched again while the returned pair's Boolean
			// is true, and a null pair ends the whole load with false.
			for (Statement statement : statements.statements) {
				if (cancelCheck.isReady())
					return false;
				Pair2 pair;
				do {
					pair = statement.fetch(FETCH_READINESS_CHECK_PERIOD, cancelCheck);
					if (pair == null)
						return false;
					final Cursor cursor = (Cursor) pair.first;
					if (!appender.appendCursor(cursor))
						return false;
				} while ((Boolean) pair.second);
			}
		}
		return true;
	}

	protected abstract Entry createEntry(final Cursor cursor);

}
