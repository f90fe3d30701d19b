/*
 * Loads results from the single cursor returned by queryCursor and records all its rows in one
 * appendRange call.
 */
package com.lannora.dictroid.results;

import android.database.Cursor;

import com.lannora.dictroid.manager.DictContainer;

public abstract class SingleCursorResultSource extends CursorResultSource {

	// PUBLIC INTERFACE

	public SingleCursorResultSource(DictContainer dict) {
		super(dict);
	}

	@Override
	public boolean runStages() {
		if (!isFinished()) {
			final Cursor cursor = queryCursor();
			if (cursor != null) {
				// Tracked before the activity check, so an abort closes it even when no row is
				// appended.
				trackCursor(cursor);
				if (notifyIfActive(false)) {
					appendRange(0, cursor.getCount(), cursor);
					return true;
				}
			}
		}
		return false;
	}

	protected abstract Cursor queryCursor();

}
