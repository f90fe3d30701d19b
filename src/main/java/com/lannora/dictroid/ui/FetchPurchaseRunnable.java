/*
 * Shows a fetching-purchases toast, calls BillingManager.queryOwnedItems with the framework
 * helper's preferences, then finishes the About activity.
 */
package com.lannora.dictroid.ui;

import com.lannora.dictroid.billing.BillingManager;
import com.lannora.hanping.app.R;

class FetchPurchaseRunnable implements Runnable {
	final AboutActivity activity;

	FetchPurchaseRunnable(AboutActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.frameworkHelper.showToastRes(R.string.fetching_purchase_information);
		BillingManager.queryOwnedItems(activity.frameworkHelper.prefs);
		activity.finish();
	}
}
