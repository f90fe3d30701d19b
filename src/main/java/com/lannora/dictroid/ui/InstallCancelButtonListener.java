/*
 * Handles the install screen's cancel button. It relabels the button as canceling, disables it so
 * it cannot be pressed again, and asks the activity to cancel the install.
 */
package com.lannora.dictroid.ui;

import android.view.View;
import android.widget.Button;

import com.lannora.dictroid.util.ErrorReporter;
import com.lannora.hanping.app.R;

class InstallCancelButtonListener implements View.OnClickListener {

	final DictionaryInstallActivity activity;

	private final Button cancelButton;

	InstallCancelButtonListener(final DictionaryInstallActivity newActivity,
			final Button newCancelButton) {
		this.activity = newActivity;
		this.cancelButton = newCancelButton;
	}

	@Override
	public void onClick(final View v) {
		/*-
		 * setText() can throw an IndexOutOfBoundsException here; report it
		 * and carry on with the cancel.
		 */
		try {
			this.cancelButton.setText(R.string.canceling);
		} catch (IndexOutOfBoundsException e) {
			ErrorReporter
					.logErrorAndReport("setTextError", e, null, activity);
		}
		// Runs even when the relabel failed, so the cancel always goes through.
		this.cancelButton.setEnabled(false);
		this.activity.cancelInstall();
	}

}
