/*
 * Carries out the choice from a tag's long-press menu by item index. It renames through an edit
 * dialog, deletes after confirmation, sets or clears the default tag, or stores the current time
 * as the tag time for move to top.
 */
package com.lannora.dictroid.ui;

import android.content.Context;
import android.content.DialogInterface;

import com.lannora.dictroid.framework.StarredDatabase;
import com.lannora.dictroid.framework.TextInputCallback;
import com.lannora.hanping.app.R;

class TagMenuClickListener implements DialogInterface.OnClickListener {

	final TagItemLongClickListener	parent;

	private final CharSequence		name;
	private final boolean			wasDefault;
	private final long				tagId;

	TagMenuClickListener(final TagItemLongClickListener parent, //
			final CharSequence name, final boolean wasDefault, final long tagId)
	{
		this.parent = parent;
		this.name = name;
		this.wasDefault = wasDefault;
		this.tagId = tagId;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		if (0 == which) {
			// rename
			final TextInputCallback callback = new RenameSelectorTagCallback(this, tagId);
			final String[] tagNames = parent.owner.getTagNames(true);
			final Context context = parent.owner.getContext();

			// The current name prefills the edit field; the other names are passed along with the
			// callback.
			StarredDatabase.showEditDialog(R.string.rename_tag, name, tagNames, context, callback);
		} else if (1 == which) {
			// delete
			final String confirmMsg = parent.owner.getFormattedString(R.string.confirm_delete);
			// Deletion runs only if OK is pressed; the cancel action is null, so cancelling does
			// nothing.
			parent.owner.activityHost.showOkCancelDialog(
					confirmMsg, R.string.ok, R.string.cancel,
					new DeleteSelectorTagRunnable(this, tagId), null);
		} else if (2 == which) {
			// set/clear default
			if (wasDefault)
				parent.owner.tagStore.setDefaultTag(-1L);
			else
				parent.owner.tagStore.setDefaultTag(tagId);
			// The requery moves the default suffix to the right row; clearing stores -1 as the
			// default id.
			parent.owner.requeryTags();
		} else if (3 == which) {
			// move to top
			final long now = System.currentTimeMillis();
			// The store's tag time is set to now, and the requery then rebuilds the rows and
			// checks.
			parent.owner.tagStore.setTagTime(tagId, now);
			parent.owner.requeryTags();
		}
	}
}
