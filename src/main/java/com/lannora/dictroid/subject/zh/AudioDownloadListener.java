/*
 * Receives install callbacks for an audio download on behalf of an AudioInstallConnection. Start
 * shows a downloading-audio toast through the owner's manager. Success, failure and abort only
 * write info log lines under the manager's tag.
 */
package com.lannora.dictroid.subject.zh;

import android.util.Log;

import com.lannora.dictroid.download.InstallListener;
import com.lannora.dictroid.download.InstallResult;
import com.lannora.hanping.app.R;

class AudioDownloadListener implements InstallListener {
    final AudioInstallConnection owner;

    AudioDownloadListener(AudioInstallConnection owner) {
        this.owner = owner;
    }

    @Override
    public void onSuccess(InstallResult result) {
        Log.i(AudioInstallManager.TAG, "onStop");
    }

    @Override
    public void onFailure(InstallResult errorSource, Exception e) {
        Log.i(AudioInstallManager.TAG, "onError: " + e.getMessage());
    }

    @Override
    public void onAbort(InstallResult result) {
        Log.i(AudioInstallManager.TAG, "onAbort");
    }

    @Override
    public void onStart(InstallResult result) {
        // Reaches the toast through owner.manager.featureFlags, so the owner, its manager and the
        // flags must be set before the download starts; the extra "0" argument goes to
        // showToastRes as given.
        owner.manager.featureFlags.showToastRes(R.string.downloading_audio, "0");
    }
}
