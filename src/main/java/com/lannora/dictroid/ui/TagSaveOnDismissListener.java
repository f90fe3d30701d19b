/*
 * When the tag dialog is dismissed, saves the checked ids if they differ from those first loaded
 * or the changed flag is set, then stops managing and closes the dialog's cursor; an unchanged
 * dialog returns before saving or closing.
 */
package com.lannora.dictroid.ui;

import android.content.DialogInterface;
import android.util.Log;

import java.util.Set;

class TagSaveOnDismissListener implements DialogInterface.OnDismissListener {

	final TagSelectorDialog	owner;

	private final Set		originalIds;

	TagSaveOnDismissListener(final TagSelectorDialog tsd, final Set original) {
		owner = tsd;
		originalIds = original;
	}

	@Override
	public void onDismiss(final DialogInterface dialog) {
		if (!owner.changed && owner.checkedIds.equals(originalIds)) {
			Log.d(TagSelectorDialog.TAG, "No change in tagging");
			return;
		}
		Log.i(TagSelectorDialog.TAG, "Updating tags to: " + owner.checkedIds);
		owner.tagStore.saveTags(owner.checkedIds);
		if (owner.cursor == null)
			return;
		owner.activityHost.activity.stopManagingCursor(owner.cursor);
		owner.cursor.close();
	}
}
