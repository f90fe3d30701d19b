/*
 * Resolves the audio pack download after the user confirms. It fetches the app catalog, finds the
 * subject's audio entry, checks free space and hands the first listed URL to
 * AudioInstallManager.startAudioInstall. Each failure shows a message dialog through the same
 * DialogHelper and stops there.
 */
package com.lannora.dictroid.subject.zh;

import android.util.Log;

import com.lannora.dictroid.ui.DialogHelper;
import com.lannora.dictroid.util.AppCat;
import com.lannora.dictroid.util.AppCatEntry;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.hanping.app.R;

import java.net.URL;

class FetchAudioDetailsRunnable implements Runnable {

    final InstallConfirmRunnable parentTask;

    private final DialogHelper dialog;

    FetchAudioDetailsRunnable(InstallConfirmRunnable parentTask, DialogHelper dialog) {
        this.parentTask = parentTask;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        Log.i(AudioInstallManager.TAG, "Requesting audio installation...");
        final AppCat catalog = parentTask.manager.featureFlags.getCatalog(true);
        final AppCatEntry entry;
        if (catalog == null) {
            dialog.showMessageDialog(
                    parentTask.manager.context.getString(R.string.error_fetching_remote_details), null, true);
        } else {
            // The entry for getFallbackUri is tried first. Only if it is missing is
            // getPrimaryUri's entry used, and whichever is found is held in fallback.
            entry = catalog.getEntry(parentTask.manager.host.getSubjectCode(), parentTask.manager.getFallbackUri());
            final AppCatEntry fallback = entry != null ? entry :
                    catalog.getEntry(parentTask.manager.host.getSubjectCode(), parentTask.manager.getPrimaryUri());
            if (fallback == null) {
                dialog.showMessageDialog(
                        parentTask.manager.context.getString(R.string.error_fetching_remote_audio_details), null, true);
            } else if (!AppUtils.hasEnoughSpace(2065, 4805L)) {
                dialog.showMessageDialog(parentTask.manager.context.getString(R.string.insufficient_space_on_sd_card),
                        null, true);
            } else {
                // Only the first URL is used; an entry with an empty URL list would throw
                // IndexOutOfBoundsException here.
                final URL urlToDownload = fallback.getUrls().get(0);
                parentTask.manager.startAudioInstall(urlToDownload);
            }
        }
    }
}
