package com.lannora.dictroid.results;

import android.database.DataSetObserver;

import com.lannora.dictroid.entry.Entry;
import com.lannora.dictroid.framework.AppSessionService;
import com.lannora.dictroid.manager.DictContainer;
import com.lannora.dictroid.subject.AbstractSubject;

/**
 * A list of entries that can be loaded in stages, paused and aborted, and that notifies
 * DataSetObservers.
 */
public interface ResultSource {

	public AppSessionService getAppSession();

	/**
	 * Gets the {@link AbstractSubject} that these {@link Entry} 's are from.
	 * 
	 * @return Subject for these entries, may be <code>null</code>
	 */
	public AbstractSubject getSubject();

	public DictContainer getDict();

	/**
	 * Number of entries loaded so far. It can grow while load runs.
	 */
	public int getCount();

	public long getItemId(int position);

	public Entry getEntry(int position);

	/**
	 * True once loading has ended or the source was aborted.
	 */
	public boolean isFinished();

	public boolean isPaused();

	void pause();

	/**
	 * True only after abort.
	 */
	public boolean isDone();

	void abort();

	/**
	 * Loads results into memory
	 * 
	 * @param controller
	 *            used to pause/unpause/cancel the load process
	 * @return whether the load was allowed to finish
	 */
	public boolean load(final LoadController controller);

	void registerObserver(DataSetObserver observer);

}
