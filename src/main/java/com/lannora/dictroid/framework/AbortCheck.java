/*
 * A LoadController for one ProgressiveResults stream: getState reports ABORTED as soon as the
 * owning QueryRunner's canRun rejects that stream, and DEFAULT otherwise.
 */
package com.lannora.dictroid.framework;

import com.lannora.dictroid.results.LoadController;
import com.lannora.dictroid.results.LoadState;
import com.lannora.dictroid.results.ProgressiveResults;

class AbortCheck extends LoadController {

    final RunnerThread runner;
    private final ProgressiveResults stream;

    AbortCheck(RunnerThread runner, Object lock, ProgressiveResults progressiveResults) {
        super(lock);
        this.runner = runner;
        this.stream = progressiveResults;
    }

    @Override
    public LoadState getState() {
        if (!runner.runner.canRun(stream)) {
            return LoadState.ABORTED;
        }
        return LoadState.DEFAULT;
    }

}
