/*
 * A Runnable that aborts a stream whose loading has ended; RunnerThread posts it to the UI thread
 * after a load finishes.
 */
package com.lannora.dictroid.framework;

import com.lannora.dictroid.results.ResultSource;

class StreamCloser implements Runnable {

    final RunnerThread runner;
    private final ResultSource stream;

    StreamCloser(RunnerThread runner, ResultSource stream) {
        this.runner = runner;
        this.stream = stream;
    }

    @Override
    public void run() {
        stream.abort();
    }

}
