/*
 * A Runnable that RunnerThread posts to the handler once a new stream becomes current. It asks the
 * listener whether to start, requests the first results, and wakes the runner thread when no load
 * is under way. Exceptions are logged rather than thrown, so the handler's caller doesn't see
 * them.
 */
package com.lannora.dictroid.framework;

import com.lannora.dictroid.queryplan.QueryProvider;
import com.lannora.dictroid.query.SubjectQuery;
import com.lannora.dictroid.results.ProgressiveResults;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.ErrorReporter;

class StartNotifier implements Runnable {

    final RunnerThread runner;
    private final SubjectQuery query;
    private final QueryProvider plan;
    private final ProgressiveResults stream;

    StartNotifier(RunnerThread runner, SubjectQuery query, QueryProvider plan, ProgressiveResults progressiveResults) {
        this.runner = runner;
        this.query = query;
        this.plan = plan;
        this.stream = progressiveResults;
    }

    @Override
    public void run() {
        synchronized (runner.runner.lock) {
            // Skips the start when the pending query changed after this was posted.
            if (!AppUtils.equalsSafe(runner.runner.pendingQuery.get(), query)) {
                // in case somebody is waiting on this to be processed
                runner.runner.lock.notifyAll();
                return;
            }
        }
        try {
            final boolean wakeRunner;
            if (runner.runner.listener.shouldStart(query, plan, stream) && stream instanceof ProgressiveResults) {
                // A false result from requestMore(0, false) is taken to mean no load is under way,
                // so the runner is notified to check its state again; a declined start wakes it
                // too.
                wakeRunner = !stream.requestMore(0, false);
            } else {
                wakeRunner = true;
            }
            if (wakeRunner) {
                synchronized (runner.runner.lock) {
                    // in case the runner thread is waiting
                    runner.runner.lock.notifyAll();
                }
            }
        } catch (Exception e) {
            // An IllegalMonitorStateException is logged together with the activity; other
            // exceptions are logged with details and no context.
            if (e instanceof IllegalMonitorStateException) {
                ErrorReporter.logErrorAndReport("informStartError", e, null, runner.runner.activity);
            } else {
                ErrorReporter.logErrorWithDetails("informStartError", e, null, null);
            }
        }
    }

}
