/*
 * A named background thread that runs refreshInstalledDicts with the given callback; refreshAsync
 * creates one only when it is called on the main thread.
 */
package com.lannora.dictroid.manager;

import com.lannora.dictroid.framework.LoadCallback;

class RefreshThread extends Thread {

    final DictionaryManager manager;

    private final LoadCallback callback;

    RefreshThread(DictionaryManager dictionaryManager, String string,
            LoadCallback loadCallback) {
        super(string);
        this.manager = dictionaryManager;
        this.callback = loadCallback;
    }

    @Override
    public void run() {
        manager.refreshInstalledDicts(callback);
    }
}
