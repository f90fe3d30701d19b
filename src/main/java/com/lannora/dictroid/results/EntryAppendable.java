package com.lannora.dictroid.results;

import com.lannora.dictroid.entry.Entry;

import java.util.Collection;

/**
 * Receiver of loaded entries. A false return from either method tells the loader to stop.
 */
public interface EntryAppendable {

	/**
	 * @return true if the operation was allowed to continue, false to abort
	 *         here
	 */
	public abstract boolean appendEntry(Entry entry);

	/**
	 * @return true if the operation was allowed to continue, false to abort
	 *         here
	 */
	public abstract boolean appendEntries(Collection entries);
}
