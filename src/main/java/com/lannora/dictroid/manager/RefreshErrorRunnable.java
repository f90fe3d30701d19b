/*
 * Posted by refreshInstalledDicts to the manager's handler, so LoadCallback.onError runs on the
 * handler's thread. The opened flag is left as it was.
 */
package com.lannora.dictroid.manager;

import com.lannora.dictroid.framework.LoadCallback;

class RefreshErrorRunnable implements Runnable {

    final DictionaryManager manager;

    private final LoadCallback callback;

    private final Exception error;

    RefreshErrorRunnable(DictionaryManager dictionaryManager,
            LoadCallback loadCallback, Exception exception) {
        this.manager = dictionaryManager;
        this.callback = loadCallback;
        this.error = exception;
    }

    @Override
    public void run() {
        callback.onError(error);
    }
}
