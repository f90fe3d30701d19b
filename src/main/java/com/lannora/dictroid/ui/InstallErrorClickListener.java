/*
 * Finishes the install activity after an error dialog, first passing InstallError.ERROR with the
 * message wrapped in an IllegalStateException to any callback.
 */
package com.lannora.dictroid.ui;

import android.content.DialogInterface;

class InstallErrorClickListener implements DialogInterface.OnClickListener {
	final DictionaryInstallActivity activity;
	private final String message;

	InstallErrorClickListener(DictionaryInstallActivity activity, String message) {
		this.activity = activity;
		this.message = message;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (activity.callback != null)
			activity.callback.onDictionaryError(InstallError.ERROR, new IllegalStateException(message));
		activity.finish();
	}
}
