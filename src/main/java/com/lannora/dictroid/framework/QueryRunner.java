/*
 * Takes queries from the UI and hands them to one background RunnerThread that runs them one at a
 * time. submit stores the newest query and provider in atomic slots and sets lock to false. The
 * runner waits on lock, picks the query up and records the running pair in currentQuery and
 * currentStream. isStale and canRun read that shared state under the same monitor to decide
 * whether the runner sleeps and whether a loading stream may go on.
 */
package com.lannora.dictroid.framework;

import android.os.Handler;

import com.lannora.dictroid.queryplan.QueryProvider;
import com.lannora.dictroid.query.SubjectQuery;
import com.lannora.dictroid.results.ResultSource;
import com.lannora.dictroid.ui.SearchActivity;
import com.lannora.dictroid.util.AppUtils;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class QueryRunner {

    final static String TAG = QueryRunner.class.getSimpleName();

    // guards the query and stream state; set to false when a new query is submitted
    final AtomicBoolean lock = new AtomicBoolean(true);
    final AtomicReference pendingQuery = new AtomicReference();
    /**
     * Holds the QueryProvider given to submit, or null, in which case the runner builds one from
     * the settings.
     */
    final AtomicReference pendingStream = new AtomicReference();
    final QueryListener listener;
    final SearchActivity activity;
    final AppFacade planner;
    final Handler handler;

    SubjectQuery currentQuery;

    ResultSource currentStream;

    private final Thread runnerThread;

    public QueryRunner(QueryListener listener, SearchActivity activity, AppFacade planner) {
        this.runnerThread = new RunnerThread(this, "queryRunner");
        this.listener = listener;
        this.activity = activity;
        this.planner = planner;
        this.handler = planner.getHandler();

        // Started only after every field above is assigned, so the thread sees them set.
        runnerThread.start();
    }

    public SubjectQuery getQuery() {
        return (SubjectQuery) pendingQuery.get();
    }

    public void submit(SubjectQuery query) {
        submit(query, null);
    }

    /**
     * @param provider if non-null, the query is submitted even when equal to the pending query
     */
    public void submit(SubjectQuery query, QueryProvider provider) {
        synchronized (lock) {
            // With a null provider, a query equal to the pending one is ignored, so repeated
            // identical submissions don't restart loading.
            if (provider != null || !AppUtils.equalsSafe(pendingQuery.get(), query)) {
                lock.set(false);

                pendingQuery.set(query);
                pendingStream.set(provider);
                lock.notifyAll();
            }
        }
    }


    final void postError(final SubjectQuery query, final ResultSource result, final Exception e) {
        handler.post(new FailureNotifier(this, query, result, e));
    }

    /**
     * True means nothing new to do: no stream and no pending query, or a stream whose query is
     * still the pending one, compared by reference. A pending query without a stream, or one that
     * replaced the current query, gives false and keeps the runner awake.
     */
    final boolean isStale() {
        synchronized (lock) {
            if (currentStream == null) {
                if (pendingQuery.get() == null) {
                    return true;
                }
                return false;
            }

            // false if a query other than the current one is pending
            if (pendingQuery.get() != currentQuery) {
                return false;
            }

            return true;
        }
    }

    public void setPriority(int priority) {
        runnerThread.setPriority(priority);
    }

    public void wake() {
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    public boolean canRun(final ResultSource maintainer) {
        if (maintainer == null) throw new NullPointerException("stream null");
        synchronized (lock) {
            // A stream may keep loading only while no new submission has set lock to false, its
            // query is still pending, and it is the current, unfinished stream.
            return lock.get() && isStale() && maintainer == currentStream && !maintainer.isDone();
        }
    }
}
