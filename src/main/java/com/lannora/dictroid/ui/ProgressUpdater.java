/*
 * Refreshes the install progress dialog with a message and the current progress from the download
 * service, and shows the dialog when the phase is ABORTING. Nothing happens if the activity has no
 * dialog.
 */
package com.lannora.dictroid.ui;

import android.app.ProgressDialog;

import com.lannora.dictroid.download.DownloadProgress;
import com.lannora.dictroid.download.DownloadService;
import com.lannora.dictroid.download.InstallPhase;
import com.lannora.hanping.app.R;

class ProgressUpdater implements Runnable {

	final DictionaryInstallActivity activity;

	private final String message;
	private final DownloadService progressSource;
	private final boolean animate;
	private final InstallPhase state;

	ProgressUpdater(final DictionaryInstallActivity newActivity,
			final String newMessage,
			final DownloadService newProgressSource, final boolean newAnimate,
			final InstallPhase newState) {
		this.activity = newActivity;
		this.message = newMessage;
		this.progressSource = newProgressSource;
		this.animate = newAnimate;
		this.state = newState;
	}

	@Override
	public void run() {
		final ProgressDialog localProgressDialog = this.activity.progressDialog;

		if (localProgressDialog != null) {
			localProgressDialog.setMessage(this.message);
			final DownloadProgress dp = this.progressSource.getProgress();

			if (dp != null) {
				int progress;

				if (this.animate || dp.done >= dp.total) {
					progress = dp.done;
				} else {
					// Without animation the bar catches up gradually. From current 10 toward done
					// 100 it jumps halfway, to 55; within 30 it steps by one, so 80 becomes 81;
					// within one it snaps to done. Taking the minimum keeps the bar from staying
					// ahead of done.
					final int current = Math.min(
							localProgressDialog.getProgress(), dp.done);

					if (current >= dp.done - 1) {
						progress = dp.done;
					} else if (current >= dp.done - 30) {
						progress = current + 1;
					} else {
						progress = (current + dp.done) / 2;
					}
				}
				localProgressDialog.setMax(dp.total);
				localProgressDialog.setProgress(progress);
				// Once the bar reaches the total, the message switches to please wait.
				if (progress >= dp.total) {
					localProgressDialog.setMessage(this.activity
							.getString(R.string.please_wait));
				}
			}
			if (this.state == InstallPhase.ABORTING) {
				localProgressDialog.show();
			}
		}
	}
}
