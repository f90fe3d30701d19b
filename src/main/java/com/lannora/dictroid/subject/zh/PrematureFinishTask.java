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
    private final ResultSource source;
    private boolean triggered = false;

    PrematureFinishTask(DictroidContentProvider provider, Object name, long deadline, ResultSource source) {
        super(name);
        this.provider = provider;
        this.deadline = deadline;
        this.source = source;
    }

    @Override
    public LoadState getState() {
        final long current = System.currentTimeMillis();
        // The first call past the deadline pauses the source and still reports DEFAULT. Every
        // later call past the deadline reports ABORTED.
        if (current > deadline) {
            /**
             * the source is only triggered once; afterwards the load is aborted
             */
            if (triggered) {
                Log.i("DictroidContentProvider",
                        "Already triggered finishPrematurely() but still" +
                        " running");
                return LoadState.ABORTED;
            } else {
                triggered = true;
                source.pause();
            }
        }
        return LoadState.DEFAULT;
    }
}
