package com.lannora.dictroid.ui;

import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;

import com.lannora.dictroid.framework.AppController;
import com.lannora.dictroid.subject.SubjectHelper;
import com.lannora.dictroid.util.ToggleImageButton;
import com.lannora.hanping.app.R;

/**
 * Listens for clicks on the 'star' button, which stars or unstars the current
 * entry. The first click also shows a hint about long pressing to edit tags.
 * 
 */
class StarClickListener implements View.OnClickListener {

	final BrowseActivity activity;
	private final ToggleImageButton starButton;

	StarClickListener(BrowseActivity browseActivity, ToggleImageButton starButton) {
		this.activity = browseActivity;
		this.starButton = starButton;
	}

	public void onClick(View v) {
		// The hint appears at most once: the flag is saved right after it is shown.
		if (!activity.longPressHintNotNeeded) {
			AppController appController = activity.browseContext.dictContext
					.getAppConfig();
			appController.showToastRes(R.string.hint_long_press_on_star_icon_to_create_edit_tags);
			activity.longPressHintNotNeeded = true;
			SharedPreferences.Editor editor = activity.prefs.edit();
			editor.putBoolean("longPressStarHintNotNeeded", true);
			editor.commit();
		}
		if (starButton.isToggled()) {
			// light -- it is ratcheting up from unstarred to starred
			String primary = SubjectHelper.resolveEntry(activity.currentEntry).getHeadline(activity.currentEntry).toString();
			// A positive id means a recently unstarred entry was restored. The default tag is then
			// not applied.
			long recentlyUnstarredId = activity.browseContext.addEntryWithValue(
					activity.currentEntry.getKey(), primary);
			if (recentlyUnstarredId > 0) {
				Log.d(BrowseActivity.TAG,
						"just starred a recently unstarred entry: "
								+ recentlyUnstarredId);
				return;
			}
			// A negative default tag id means there is no default. The default is applied only
			// when it differs from the current tag.
			if (activity.browseContext.getDefaultTagId() >= 0
					&& activity.currentTagId != activity.browseContext
							.getDefaultTagId()) {
				activity.useDefaultTag();
			}
		} else {
			// dark -- it is dropping from starred to unstarred
			long recentlyStarredId = activity.browseContext.addEntry(
					activity.currentEntry.getKey());
			// A negative id leaves everything unchanged, including sActive. Zero removes by key,
			// and a positive id unstars that record.
			if (recentlyStarredId < 0) {
				Log.w(BrowseActivity.TAG,
						"just been unstarred but starredId not set: "
								+ recentlyStarredId);
				return;
			} else if (recentlyStarredId == 0) {
				activity.browseContext.cancelPendingEntry(
						activity.currentEntry.getKey());
			} else {
				activity.browseContext.removeEntry(recentlyStarredId);
			}
		}
		// we just starred or unstarred
		BrowseActivity.sActive = true;
	}
}
