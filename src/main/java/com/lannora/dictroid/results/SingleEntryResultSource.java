/*
 * Presents one fixed entry as a finished ResultSource: count is 1, getEntry ignores the position
 * and returns that entry, and load, pause, abort and observer registration do nothing. Dictionary
 * and session come from the entry itself.
 */
package com.lannora.dictroid.results;

import android.database.DataSetObserver;

import com.lannora.dictroid.entry.ChainedEntry;
import com.lannora.dictroid.entry.Entry;
import com.lannora.dictroid.framework.AppSessionService;
import com.lannora.dictroid.manager.DictContainer;
import com.lannora.dictroid.subject.AbstractSubject;

public class SingleEntryResultSource implements ResultSource {

	// INSTANCE DATA

	private final Entry entry;
	private final DictContainer dict;

	// PUBLIC INTERFACE

	public SingleEntryResultSource(final Entry entry) {
		if (entry == null)
			throw new NullPointerException("entry null");
		this.entry = entry;
		// Only a ChainedEntry carries a dictionary; for any other entry getDict returns null.
		if (entry instanceof ChainedEntry) {
			this.dict = ((ChainedEntry) entry).getDictionary();
		} else
			this.dict = null;
	}

	// ResultSource

	@Override
	public AbstractSubject getSubject() {
		return entry.getSubject();
	}

	@Override
	public DictContainer getDict() {
		return dict;
	}

	@Override
	public int getCount() {
		return 1;
	}

	@Override
	public Entry getEntry(int position) {
		return entry;
	}

	@Override
	public long getItemId(int position) {
		// The position is returned as the id, so position 0, the only real one, gives 0.
		return position;
	}

	@Override
	public boolean isFinished() {
		return true;
	}

	@Override
	public void pause() { // do nothing
	}

	@Override
	public boolean isPaused() {
		return false;
	}

	@Override
	public void abort() { // do nothing
	}

	@Override
	public boolean isDone() {
		return false;
	}

	@Override
	public boolean load(LoadController controller) {
		return true;
	}

	@Override
	public void registerObserver(DataSetObserver observer) {// ignore
	}

	@Override
	public AppSessionService getAppSession() {
		// The session is looked up through the entry's subject on every call rather than stored.
		return entry.getSubject().getSession();
	}

}
