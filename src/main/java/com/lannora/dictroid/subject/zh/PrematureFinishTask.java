package com.lannora.dictroid.subject.zh;

import android.util.Log;

import com.lannora.dictroid.results.LoadController;
import com.lannora.dictroid.results.LoadState;
import com.lannora.dictroid.results.ResultSource;

/**
 * Stops the query once the deadline has passed.
 */
class PrematureFinishTask extends LoadController {

    final DictroidContentProvider provider;
    private final long deadline;
    private final ResultSource callback;
    private boolean triggered = false;

    PrematureFinishTask(DictroidContentProvider provider, Object name, long deadline, ResultSource callback) {
        super(name);
        this.provider = provider;
        this.deadline = deadline;
        this.callback = callback;
    }

    @Override
    public LoadState getState() {
        final long current = System.currentTimeMillis();
        // The first call past the deadline pauses the callback and still reports DEFAULT. Every
        // later call past the deadline reports ABORTED.
        if (current > deadline) {
            /**
             * the callback is only triggered once; afterwards the load is aborted
             */
            if (triggered) {
                Log.i("DictroidContentProvider",
                        "Already triggered finishPrematurely() but still" +
                        " running");
                return LoadState.ABORTED;
            } else {
                triggered = true;
                callback.pause();
            }
        }
        return LoadState.DEFAULT;
    }
}
