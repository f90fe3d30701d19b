/*
 * A Runnable that QueryRunner.postError posts to the handler, so the listener's onQueryFailed gets
 * the query, its stream and the exception on the handler's thread instead of the runner thread.
 */
package com.lannora.dictroid.framework;

import com.lannora.dictroid.query.SubjectQuery;
import com.lannora.dictroid.results.ResultSource;

class FailureNotifier implements Runnable {

    final QueryRunner runner;
    private final SubjectQuery query;
    private final ResultSource stream;
    private final Exception error;

    FailureNotifier(QueryRunner runner, SubjectQuery query, ResultSource stream, Exception error) {
        this.runner = runner;
        this.query = query;
        this.stream = stream;
        this.error = error;
    }

    @Override
    public void run() {
        runner.listener.onQueryFailed(query, stream, error);
    }
}
