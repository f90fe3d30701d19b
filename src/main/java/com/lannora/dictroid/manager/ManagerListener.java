/*
 * A BillingContext that holds the manager; the DictionaryManager constructor passes it to
 * BillingManager.
 */
package com.lannora.dictroid.manager;

import com.lannora.dictroid.billing.BillingContext;

class ManagerListener implements BillingContext {

    final DictionaryManager manager;

    ManagerListener(DictionaryManager dictionaryManager) {
        this.manager = dictionaryManager;
    }
}
