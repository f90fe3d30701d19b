package com.lannora.dictroid.results;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Handler;

import com.lannora.dictroid.framework.AppSessionService;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base for sources that load on a worker thread and post change notifications through the
 * session's handler.
 */
public abstract class AbstractResultSource implements ResultSource {

	// STATIC DATA

	@SuppressWarnings("unused")
	private static final String TAG = AbstractResultSource.class.getSimpleName();

	// INSTANCE DATA
	/** the app session, should always be non-null */
	protected final AppSessionService appSession;
	/** the app handler, used for notifying observers */
	protected final Handler handler;
	/** reported via {@link #isFinished()} */
	protected final AtomicBoolean loading = new AtomicBoolean(false);
	/** reported via {@link #isDone()} */
	protected final AtomicBoolean aborted = new AtomicBoolean(false);
	/** set via {@link #load(LoadController)} */
	protected LoadController controller = null;
	protected DataSetObservable observers = new DataSetObservable();
	private final AtomicBoolean paused = new AtomicBoolean(false);

	// PUBLIC INTERFACE

	public AbstractResultSource(final AppSessionService appSession) {
		this.appSession = appSession;
		// appSession must be non-null here, since its handler is read at once.
		this.handler = appSession.getHandler();
	}

	// ResultSource
	@Override
	public AppSessionService getAppSession() {
		return appSession;
	}

	@Override
	public final boolean load(final LoadController controller) {
		boolean result;
		this.controller = controller;
		try {
			// runStages may block inside notifyIfActive while paused.
			result = runStages();
		} finally {
			// Marks loading as finished even if runStages threw, so isFinished becomes true and
			// later pause calls do nothing.
			this.loading.set(true);
			// A final change notice is posted. If the source is paused or aborted at this point,
			// the result is false.
			if (!notifyIfActive(true))
				result = false;
		}
		return result;
	}

	@Override
	public void registerObserver(DataSetObserver observer) {
		this.observers.registerObserver(observer);
	}

	@Override
	public boolean isFinished() {
		// An aborted load counts as finished.
		return aborted.get() || loading.get();
	}

	@Override
	public boolean isPaused() {
		return this.paused.get();
	}

	@Override
	public void pause() {
		// NOTE pausing has no effect once loading has finished
		if (!this.loading.get()) {
			paused.set(true);
			// wake the waiting loader so it re-checks its state
			notifyWaiters();
		}
	}

	/**
	 * Wakes threads waiting on the controller object itself.
	 */
	private void notifyWaiters() {
		if (controller != null)
			synchronized (controller) {
				controller.notifyAll();
			}
	}

	@Override
	public boolean isDone() {
		return aborted.get();
	}

	@Override
	public void abort() {
		// The flag is set before the notify, so woken threads see the abort.
		aborted.set(true);
		notifyWaiters();
	}

	// PROTECTED INTERFACE

	/**
	 * Run all stages of loading. Implement in subclass
	 * 
	 * @return whether the process was allowed to complete
	 */
	protected abstract boolean runStages();

	/**
	 * Returns false if the source is paused or aborted, or if the controller says stop. The
	 * controller check can block while its state is PAUSED.
	 */
	protected boolean notifyIfActive(boolean notify) {
		boolean result = true;
		// The flags are checked again after shouldContinue, because it may have waited while pause
		// or abort was called.
		if (!paused.get() && !aborted.get()) {
			if (notify) {
				handler.post(new ChangeNotifier(this));
			}
			if ((controller == null || controller.shouldContinue()) && !paused.get() && !aborted.get())
				return true;
			else
				result = false;
		} else
			result = false;
		return result;
	}

}
