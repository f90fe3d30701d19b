/*
 * Applies a name entered in the rename dialog to one tag, and marks the dialog as changed so its
 * dismiss listener saves even if the checked set is unchanged.
 */
package com.lannora.dictroid.ui;

import com.lannora.dictroid.framework.TextInputCallback;

class RenameSelectorTagCallback implements TextInputCallback {
	final TagMenuClickListener	parent;
	private final long			tagId;

	RenameSelectorTagCallback(final TagMenuClickListener parent, final long tagId) {
		this.parent = parent;
		this.tagId = tagId;
	}

	@Override
	public void accept(final String newName) {
		parent.parent.owner.changed = true;
		parent.parent.owner.tagStore.renameTag(tagId, newName);
		parent.parent.owner.requeryTags();
	}
}
