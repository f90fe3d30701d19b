/*
 * Receives the name typed into the rename dialog, renames the original tag to it, and rebuilds the
 * starred list.
 */
package com.lannora.dictroid.ui;

import android.widget.ListView;

import com.lannora.dictroid.framework.TextInputCallback;

class RenameTagCallback implements TextInputCallback {

	private final ListView listView;
	private final String tagName;

	final TagActionClickListener owner;

	RenameTagCallback(TagActionClickListener owner, String tagName,
			ListView listView) {
		this.owner = owner;
		this.tagName = tagName;
		this.listView = listView;
	}

	@Override
	public void accept(String newTagName) {
		long tagId = owner.owner.starredMgr.getTagId(tagName);
		// A negative id means no tag has the old name, so nothing is renamed or refreshed.
		if (tagId >= 0) {
			owner.owner.starredMgr.renameTag(tagId, newTagName);
			owner.owner.setStarredAdapter(listView);
		}

	}
}
