package com.lannora.dictroid.results;

import android.database.Cursor;

import com.lannora.dictroid.entry.Entry;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds an additional level of abstraction on top of a {@link EntryAppendable}
 * to package entries into small groups, and provide some handling for
 * {@code null} cursors
 */
public abstract class EntryAppender {

	private final EntryAppendable entryAppendable;

	public EntryAppender(final EntryAppendable entryAppendable) {
		if (entryAppendable == null)
			throw new NullPointerException("entryAppendable null");
		this.entryAppendable = entryAppendable;
	}

	/** Generates entries from the given cursor and sends them to an internal {@link EntryAppendable} */
	public boolean appendCursor(Cursor cursor) {
		if (cursor == null) {
			if (!entryAppendable.appendEntry(null))
				return false;
		} else {
			final int BATCH_SIZE = 30;
			final List buffer = new ArrayList();
			try {
				if (!entryAppendable.appendEntry(null))
					return false;
				// loop through the cursor, process in batches
				while (cursor.moveToNext()) {
					final Entry entry = createEntry(cursor);
					buffer.add(entry);
					// On the last row the loop stops without flushing. The remaining buffer is
					// sent after the cursor is closed.
					if (cursor.getPosition() == cursor.getCount() - 1) {
						break;
					}
					// Sends groups of 30. For example, 65 rows give batches of 30, 30 and then 5.
					if (buffer.size() >= BATCH_SIZE) {
						if (!entryAppendable.appendEntries(buffer))
							return false;
						buffer.clear();
					}
				}
			} finally {
				// The cursor is closed even when an append aborts early.
				cursor.close();
			}
			// process the last batch
			if (!buffer.isEmpty()) {
				if (!entryAppendable.appendEntries(buffer))
					return false;
				buffer.clear();
			}
		}
		return true;
	}

	protected abstract Entry createEntry(final Cursor cursor);

}
