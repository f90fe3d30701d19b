/*
 * Starts the search activity of the separate lite package and closes this one; if starting it
 * throws, the error is logged and the splash screen is shown instead.
 */
package com.lannora.dictroid.ui;

import android.content.Intent;

import com.lannora.dictroid.util.ErrorReporter;

class LiteAppLauncher implements Runnable {

	final SearchActivity owner;

	LiteAppLauncher(SearchActivity owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		try {
			ErrorReporter.logEvent("runNewLiteAppInstead", null);

			Intent shortCutIntent = new Intent(Intent.ACTION_VIEW);
			shortCutIntent.setClassName(
					"com.lannora.hanping.app.lite",
					SearchActivity.class.getName());
			owner.startActivity(shortCutIntent);
			// finish is reached only after startActivity returns, so a failure leaves this
			// activity open.
			owner.finish();
		} catch (Exception e) {
			ErrorReporter.logError("runNewLiteYesError", e, owner);
			owner.showSplash();
		}
	}
}
