/*
 * Posted to the manager's handler after a successful refresh. It sets opened before calling
 * onSuccess, so the callback can call getSortedDictInfos without an IllegalStateException.
 */
package com.lannora.dictroid.manager;

import com.lannora.dictroid.framework.LoadCallback;

class RefreshSuccessRunnable implements Runnable {

    final DictionaryManager manager;

    private final LoadCallback callback;

    RefreshSuccessRunnable(DictionaryManager dictionaryManager,
            LoadCallback loadCallback) {
        this.manager = dictionaryManager;
        this.callback = loadCallback;
    }

    @Override
    public void run() {
        manager.opened.set(true);
        callback.onSuccess();
    }
}
