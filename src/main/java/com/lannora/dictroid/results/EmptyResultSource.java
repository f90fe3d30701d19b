/*
 * ResultSource with no entries that is finished from the start: getCount is 0, getEntry returns
 * null, load succeeds at once, and pause, abort and observer registration do nothing. It is built
 * either around a dictionary, taking subject and session from it, or around a bare session,
 * leaving dict and subject null.
 */
package com.lannora.dictroid.results;

import android.database.DataSetObserver;

import com.lannora.dictroid.entry.Entry;
import com.lannora.dictroid.framework.AppSessionService;
import com.lannora.dictroid.manager.DictContainer;
import com.lannora.dictroid.subject.AbstractSubject;

public class EmptyResultSource implements ResultSource {

	// INSTANCE DATA

	private final AbstractSubject subject;
	private final DictContainer dict;
	private final AppSessionService appSession;

	// PUBLIC INTERFACE

	public EmptyResultSource(final DictContainer dict) {
		if (dict == null)
			throw new NullPointerException("dict null");
		this.dict = dict;
		// The session is read through the dictionary's subject, so that subject must be non-null.
		this.subject = dict.getSubject();
		this.appSession = subject.getSession();
	}

	public EmptyResultSource(final AppSessionService appSession) {
		if (appSession == null)
			throw new NullPointerException("appSession null");
		this.dict = null;
		this.subject = null;
		this.appSession = appSession;
	}

	// ResultSource

	@Override
	public AbstractSubject getSubject() {
		return subject;
	}

	@Override
	public DictContainer getDict() {
		return dict;
	}

	@Override
	public int getCount() {
		return 0;
	}

	@Override
	public Entry getEntry(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public boolean isFinished() {
		// Reported finished while isDone stays false, as in AbstractResultSource, where isDone
		// reports only an abort.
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
	public void registerObserver(DataSetObserver observer) { // ignore
	}

	@Override
	public AppSessionService getAppSession() {
		return appSession;
	}

}
