/*
 * Collects results as references to cursor rows rather than as built entries: each element of
 * entries is a Pair2 of a Cursor and a row number. appendRange adds rows in bulk, and getEntry or
 * getItemId move the referenced cursor to its row before handing it to the subclass's createEntry
 * or getItemId. Cursors registered through trackCursor are closed when the source is aborted.
 */
package com.lannora.dictroid.results;

import android.database.Cursor;

import com.lannora.dictroid.entry.Entry;
import com.lannora.dictroid.manager.DictContainer;
import com.lannora.dictroid.subject.AbstractSubject;
import com.lannora.dictroid.util.Pair2;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public abstract class CursorResultSource extends AbstractResultSource implements ResultSource {

	protected final DictContainer dict;
	/**
	 * Incremented by appendRange together with entries; getCount reports this field, not the list
	 * size.
	 */
	protected int count = 0;
	protected final List entries = Collections.synchronizedList(new LinkedList());

	private final Set cursors = Collections.synchronizedSet(new HashSet());

	public CursorResultSource(final DictContainer dict) {
		super(dict.getSpec().getSubject().getSession());
		this.dict = dict;
	}

	@Override
	public AbstractSubject getSubject() {
		return dict.getSubject();
	}

	@Override
	public DictContainer getDict() {
		return dict;
	}

	@Override
	public int getCount() {
		return count;
	}

	protected int appendRange(final int start, int end, final Cursor cursor) {
		if (end < start)
			throw new IllegalArgumentException("end: " + end + " is less than start: " + start);
		if (end == start)
			return 0;
		Pair2 pair;
		// Start is inclusive and end exclusive: appendRange(0, 3, c) adds (c,0), (c,1), (c,2) and
		// returns 3.
		for (int i = start; i < end; i++) {
			pair = Pair2.of(cursor, i);
			entries.add(pair);
		}
		int total = end - start;
		count += total;
		return total;
	}

	@Override
	public long getItemId(int position) {
		Pair2 pair = entryAt(position);
		if (pair == null)
			return -1;
		((Cursor) pair.first).moveToPosition((Integer) pair.second);
		return getItemId((Cursor) pair.first);
	}

	@Override
	public Entry getEntry(int position) {
		Pair2 pair = entryAt(position);
		if (pair == null)
			return null;
		((Cursor) pair.first).moveToPosition((Integer) pair.second);
		return createEntry((Cursor) pair.first);
	}

	private Pair2 entryAt(int position) {
		if (position < 0 || position >= entries.size())
			return null;
		return (Pair2) entries.get(position);
	}

	protected abstract long getItemId(Cursor cursor);

	protected abstract Entry createEntry(final Cursor cursor);

	protected void trackCursor(final Cursor cursor) {
		this.cursors.add(cursor);
	}

	@Override
	public void abort() {
		super.abort();
		synchronized (cursors) {
			for (Cursor cursor : (Set<Cursor>) cursors)
				cursor.close();
			cursors.clear();
		}
	}

}
