/*
 * Plays the audio of the entry shown in BrowseActivity when its control is clicked; if the browse
 * context cannot play, only a toast appears.
 */
package com.lannora.dictroid.ui;

import android.view.View;

import com.lannora.dictroid.framework.ActivityCallback;
import com.lannora.hanping.app.R;

class AudioClickListener implements View.OnClickListener {

	final BrowseActivity activity;

	AudioClickListener(BrowseActivity activity) {
		this.activity = activity;
	}

	public void onClick(View v) {
		if (!activity.browseContext.canPlay()) {
			activity.browseContext.dictContext.getAppConfig().showToastRes(
					R.string.audio_playback_is_pro_only);
			return;
		}
		ActivityCallback callback = activity.browseContext.getSubjectData();
		if (callback != null && !activity.refreshPending) {
			// If shouldApply is false, the callback handles the click instead of playback. Once
			// refreshPending is set, later clicks go straight to playAudio.
			if (callback.shouldApply()) {
				activity.refreshPending = true;
			} else {
				callback.onActivity(activity);
				return;
			}
		}
		activity.browseContext.playAudio(
				activity.currentEntry, callback);
	}
}
