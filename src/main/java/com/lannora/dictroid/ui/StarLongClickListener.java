package com.lannora.dictroid.ui;

import android.view.View;

import com.lannora.dictroid.util.ToggleImageButton;

/**
 * Listens for long clicks on the 'star' button. Marks the entry (star on), and
 * displays the tags.
 * 
 */
class StarLongClickListener implements View.OnLongClickListener {

	final BrowseActivity activity;
	private final ToggleImageButton starButton;

	StarLongClickListener(BrowseActivity activity, ToggleImageButton starButton) {
		this.activity = activity;
		this.starButton = starButton;
	}

	public boolean onLongClick(View v) {
		// star the entry first if it is not starred yet
		if (!starButton.isToggled())
			starButton.performClick();
		// Runs whether or not a click was simulated. Returning true consumes the long press.
		activity.openStarredOrList();
		return true;
	}
}
