/*
 * A Runnable that aborts a superseded stream; RunnerThread.execute posts it to the UI thread
 * before starting the next query.
 */
package com.lannora.dictroid.framework;

import com.lannora.dictroid.results.ResultSource;

class PendingStreamCloser implements Runnable {

    final RunnerThread runner;
    private final ResultSource stream;

    PendingStreamCloser(RunnerThread runner, ResultSource stream) {
        this.runner = runner;
        this.stream = stream;
    }

    @Override
    public void run() {
        stream.abort();
    }

}
