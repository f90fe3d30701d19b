package com.lannora.dictroid.billing;

import java.util.Set;

/**
 * Callback to be invoked with the set of items once a query has been completed.
 */
public interface InventoryCallback {
    /**
     * BillingManager always passes an empty raw set here.
     */
    public void onOwnedItems(Set skuSet);
}
