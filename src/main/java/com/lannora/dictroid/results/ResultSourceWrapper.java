/*
 * Base for decorators of a ResultSource: every interface method forwards to the wrapped source
 * unchanged, so subclasses override only what they alter. getSource exposes the wrapped source,
 * and SearchResultSource.find follows it through nested wrappers to reach the underlying search.
 */
package com.lannora.dictroid.results;

import android.database.DataSetObserver;

import com.lannora.dictroid.entry.Entry;
import com.lannora.dictroid.framework.AppSessionService;
import com.lannora.dictroid.manager.DictContainer;
import com.lannora.dictroid.subject.AbstractSubject;

public abstract class ResultSourceWrapper implements ResultSource {

	protected final ResultSource source;

	protected ResultSourceWrapper(final ResultSource source) {
		this.source = source;
	}

	public ResultSource getSource() {
		return source;
	}

	@Override
	public AppSessionService getAppSession() {
		return source.getAppSession();
	}

	@Override
	public AbstractSubject getSubject() {
		return source.getSubject();
	}

	@Override
	public DictContainer getDict() {
		return source.getDict();
	}

	@Override
	public int getCount() {
		return source.getCount();
	}

	@Override
	public long getItemId(int position) {
		return source.getItemId(position);
	}

	@Override
	public Entry getEntry(int position) {
		return source.getEntry(position);
	}

	/**
	 * Loading, pausing and aborting pass straight through, so the state and observers that change
	 * are the wrapped source's.
	 */
	@Override
	public boolean load(LoadController controller) {
		return source.load(controller);
	}

	@Override
	public void registerObserver(DataSetObserver observer) {
		source.registerObserver(observer);
	}

	@Override
	public boolean isFinished() {
		return source.isFinished();
	}

	@Override
	public boolean isPaused() {
		return source.isPaused();
	}

	@Override
	public void pause() {
		source.pause();
	}

	@Override
	public boolean isDone() {
		return source.isDone();
	}

	@Override
	public void abort() {
		source.abort();
	}

}
