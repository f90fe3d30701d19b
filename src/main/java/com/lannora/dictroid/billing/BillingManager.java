/*
 * Stands in for in-app billing where none is available: the availability checks return false,
 * owned-item queries report an empty set, purchases are never launched, and unsupportedFeature
 * always throws. Callers can therefore run their usual billing flow and simply see no purchases.
 */
package com.lannora.dictroid.billing;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.lannora.dictroid.util.EmberPreferences;

import java.util.HashSet;
import java.util.Set;

public class BillingManager {

    private static final String TAG = BillingManager.class.getSimpleName();

    /**
     * Not assigned anywhere in this class, so it stays null unless other code sets it.
     */
    public static BillingSupport support = null;

    public static boolean isSupported(Context context) {
        return false;
    }

    public static Boolean checkAvailability(boolean mightBeClient,
                                            Context context) {
        return false;
    }

    public BillingManager(BillingContext activity, EmberPreferences prefs) {
    }

    public void queryOwnedItems(InventoryCallback callback) {
        // The callback runs synchronously, before queryOwnedItems returns, and is handed a new
        // empty set.
        if (callback != null)
            callback.onOwnedItems(new HashSet());
    }

    /**
     * Refreshes the purchase record in prefs from the items the store reports as owned. Nothing is
     * owned here, so nothing is recorded.
     */
    public static void queryOwnedItems(EmberPreferences prefs) {
        Log.i(TAG, "Billing not supported: no owned items to record");
    }

    public Set getPurchasedSkus() {
        return new HashSet();
    }

    public static void initialize(
            EmberPreferences prefs) {
    }

    public boolean launchPurchase(String productId,
                                  String itemType, Activity activity) {
        return false;
    }

    public static void unsupportedFeature(String logTag, Context context) {
        throw new UnsupportedOperationException("not supported in lite version");
    }
}
