/*
 * Runnable that opens the given intent from the startup dialog's activity. If starting it throws
 * anything, it shows a toast asking the user to go to the app details screen and logs the error.
 */
package com.lannora.dictroid.ui;

import android.content.Intent;

import com.lannora.dictroid.util.ErrorReporter;
import com.lannora.hanping.app.R;

/**
 * Opens the application details screen
 *
 */
class OpenAppDetails implements Runnable {

	private final Intent intent;

	final StartupDialogs owner;

	OpenAppDetails(final StartupDialogs newOwner,
			final Intent newIntent) {
		this.owner = newOwner;
		this.intent = newIntent;
	}

	@Override
	public void run() {
		try {
			this.owner.dialogs.activity.startActivity(this.intent);
		} catch (Throwable e) {
			this.owner.host.showToastRes(
					R.string.please_go_to_app_details_screen, new Object[0]);
			ErrorReporter.logError("appDetailsError",
					e, this.owner.host.appContext);
		}
	}
}
