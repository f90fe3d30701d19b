/*
 * When the install dialog is dismissed, interrupts the activity's install thread if one is set.
 */
package com.lannora.dictroid.ui;

import android.content.DialogInterface;

class InstallDismissListener implements DialogInterface.OnDismissListener {

	final DictionaryInstallActivity activity;

	InstallDismissListener(final DictionaryInstallActivity newActivity) {
		this.activity = newActivity;
	}

	@Override
	public void onDismiss(final DialogInterface dialog) {
		final Thread localInstallThread = activity.installThread;
		if (localInstallThread != null) {
			// Rechecked under the activity's lock because the field may be cleared after the
			// unsynchronized read above.
			synchronized (activity) {
				if (activity.installThread != null) {
					activity.installThread.interrupt();
				}
			}
		}
	}

}
