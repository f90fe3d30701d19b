/*
 * Handles a click on the install progress dialog's cancel button: logs the click, relabels that
 * button as canceling and disables it against repeat presses, then asks the activity to cancel the
 * install.
 */
package com.lannora.dictroid.ui;

import android.content.DialogInterface;
import android.widget.Button;

import com.lannora.dictroid.util.ErrorReporter;
import com.lannora.hanping.app.R;

class CancelButtonClickListener implements DialogInterface.OnClickListener {
	final DictionaryInstallActivity activity;

	CancelButtonClickListener(DictionaryInstallActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		ErrorReporter.logEventNoContext("unexpectedDialogClickListener", null);
		// The which code identifies the button that was pressed.
		Button cancelButton = activity.progressDialog.getButton(which);
		cancelButton.setText(R.string.canceling);
		cancelButton.setEnabled(false);
		activity.cancelInstall();
	}
}
