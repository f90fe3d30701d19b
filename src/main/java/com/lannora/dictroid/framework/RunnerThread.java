/*
 * The background loop that runs submitted queries for a QueryRunner. run sleeps on the runner's
 * lock until a submission or a notify makes work available, takes the pending query and provider,
 * and calls execute. execute retires the previous stream, builds and wraps a new one, announces it
 * through StartNotifier, and loads it on this thread until AbortCheck reports that it may no
 * longer run.
 */
package com.lannora.dictroid.framework;

import android.util.Log;

import com.lannora.dictroid.queryplan.QueryProvider;
import com.lannora.dictroid.query.SubjectQuery;
import com.lannora.dictroid.results.LoadController;
import com.lannora.dictroid.results.ProgressiveResults;
import com.lannora.dictroid.results.ResultSource;
import com.lannora.dictroid.util.AppUtils;

class RunnerThread extends Thread {

    final QueryRunner runner;

    RunnerThread(QueryRunner runner, String name) {
        super(name);
        this.runner = runner;
    }

    @Override
    public void run() {
        setPriority(MAX_PRIORITY);
        while (true) {
            SubjectQuery query;
            QueryProvider queryProvider;
            final Boolean initial;
            synchronized (runner.lock) {
                // Sleeps while there is no new submission and isStale reports nothing to do;
                // interrupts are swallowed and the condition is checked again.
                while (runner.lock.get() && runner.isStale()) {
                    try {
                        runner.lock.wait();
                    } catch (InterruptedException e) {
                    }
                }

                query = (SubjectQuery) runner.pendingQuery.get();
                queryProvider = (QueryProvider) runner.pendingStream.get();
                // lock being false means submit ran since the last pickup; setting it back to true
                // lets the next submit be noticed.
                initial = !runner.lock.get();
                if (initial) runner.lock.set(true);
            }
            if (initial) {
                try {
                    execute(query, queryProvider);
                } catch (Exception e) {
                    // report information about the exception
                    runner.postError(query, runner.currentStream, e);

                    // Clearing both slots and the stream makes isStale true again, so the failed
                    // query isn't retried and the runner goes back to waiting.
                    synchronized (runner.lock) {
                        runner.pendingQuery.set(null);
                        runner.pendingStream.set(null);
                        runner.currentStream = null;
                    }
                }
            } else {
                // Woken without a new submission but with work pending, such as a pending query
                // without a stream: setting lock to false makes the next pass treat that query as
                // a fresh submission.
                Thread.yield();
                synchronized (runner.lock) {
                    runner.lock.set(false);
                }
            }
        }
    }

    /**
     * Returns true when a new stream was dispatched to the listener, and false when there was no
     * query or the query expired first.
     */
    private boolean execute(SubjectQuery query, QueryProvider queryProvider) {
        boolean notifyOnUiThread = false;

        // The previous stream is aborted on the UI thread and dropped here first, so canRun
        // rejects it from then on.
        if (runner.currentStream != null) {
            final ResultSource stream = runner.currentStream;
            runner.activity.runOnUiThread(new PendingStreamCloser(this, stream));

            synchronized (runner.lock) {
                runner.currentQuery = null;
                runner.currentStream = null;
            }
        }

        // A null query only clears the previous stream, which is how submit(null) stops loading.
        if (query != null) {
            // determine a plan for handling the query
            if (queryProvider == null) {
                queryProvider = runner.planner.getSettings().prepareQuery(query);
            }
            if (queryProvider == null) {
                throw new NullPointerException("queryPlan null");
            }
            final ResultSource stream = runner.planner.createPresenter(queryProvider);
            if (stream == null) {
                throw new NullPointerException("stream null");
            }
            final ProgressiveResults progressiveResults = new ProgressiveResults(stream);
            // A query superseded while the provider and stream were being built is aborted without
            // being published; the check is repeated under the lock so that a submit landing
            // between the two reads is also caught.
            if (!AppUtils.equalsSafe(runner.pendingQuery.get(), query)) {
                progressiveResults.abort();
            } else {
                boolean isCurrent = AppUtils.equalsSafe(runner.pendingQuery.get(), query);
                if (isCurrent) {
                    synchronized (runner.lock) {
                        isCurrent = AppUtils.equalsSafe(runner.pendingQuery.get(), query);
                        if (isCurrent) {
                            progressiveResults.reset();
                            runner.currentQuery = query;
                            runner.currentStream = progressiveResults;
                        }
                    }
                }

                if (!isCurrent) {
                    Log.d(QueryRunner.TAG, "Closing stream which expired before being dispatched: " + progressiveResults);
                    progressiveResults.abort();
                } else {
                    // Posted to the handler so the listener can request results while this thread
                    // goes on to load.
                    runner.handler.post(new StartNotifier(this, query, queryProvider, progressiveResults));

                    // load the results, aborting once this stream may no longer run
                    if (!progressiveResults.isFinished()) {
                        final LoadController abortCheck = new AbortCheck(this, runner.lock, progressiveResults);
                        final boolean aborted = progressiveResults.load(abortCheck);

                        // A paused stream stays current so it can resume; only a load that ended
                        // without pause or abort clears the current pair and closes the stream.
                        if (!aborted && !progressiveResults.isPaused()) {
                            // if aborted via refinement, may already have been replaced
                            if (progressiveResults != runner.currentStream) {
                                Log.w(QueryRunner.TAG, "stream.run() just finished but activeStream already reset: " + progressiveResults);
                            } else {
                                synchronized (runner.lock) {
                                    runner.currentQuery = null;
                                    runner.currentStream = null;
                                }
                            }
                            // close the stream on the UI thread
                            runner.activity.runOnUiThread(new StreamCloser(this, progressiveResults));
                        }
                    }
                    notifyOnUiThread = true;
                }
            }
        }
        return notifyOnUiThread;
    }

}
