/*
 * Receives the owned items from the billing manager during DictionaryManager.refresh. It requests
 * installation for a purchased built-in dictionary whose data file is missing, then starts the
 * dictionary refresh with the load callback given at construction. The refresh begins right after
 * the install request and does not wait for the install to finish.
 */
package com.lannora.dictroid.manager;

import android.util.Log;

import com.lannora.dictroid.billing.InventoryCallback;
import com.lannora.dictroid.framework.LoadCallback;

import java.io.File;
import java.util.Iterator;
import java.util.Set;

class PurchaseCallback implements InventoryCallback {

    final DictionaryManager manager;

    private final LoadCallback refreshCallback;

    PurchaseCallback(DictionaryManager dictionaryManager,
            LoadCallback loadCallback) {
        this.manager = dictionaryManager;
        this.refreshCallback = loadCallback;
    }

    @Override
    public void onOwnedItems(Set purchasedDis) {
        if (purchasedDis == null) {
            // A null set throws before refreshAsync, so no refresh runs and the load callback is
            // never called.
            throw new NullPointerException("purchasedDis null");
        }
        Set purchasedIds = purchasedDis;
        // Install at most one purchased dict whose data file is missing
        for (Iterator iterator = purchasedIds.iterator(); iterator.hasNext(); ) {
            BuiltInDict dict = (BuiltInDict) iterator.next();
            File dataFile = dict.getDataFile();
            if (dataFile != null && !dataFile.exists()) {
                String tag = DictionaryManager.LOG_TAG;
                StringBuilder append = new StringBuilder().append(
                        "attempting to install previously purchased dict: ")
                        .append(dict);
                Log.i(tag, append.toString());
                // No dictionary name is passed, so the install service receives null as its query.
                DictionaryManager.requestInstall(dict.getUri(), null, manager.session.getAppConfig());
                // The break limits each call to one install request; other missing purchased files
                // are handled on a later call.
                break;
            }
        }
        manager.refreshAsync(refreshCallback);
    }
}
