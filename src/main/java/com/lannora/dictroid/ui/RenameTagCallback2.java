package com.lannora.dictroid.ui;

import com.lannora.dictroid.framework.StringCallback2;

class RenameTagCallback2 implements StringCallback2 {
	final TagMenuClickListener	parent;
	private final long			tagId;

	RenameTagCallback2(final TagMenuClickListener tmcl, final long tid) {
		parent = tmcl;
		tagId = tid;
	}

	@Override
	public void accept(final String newName) {
		// Marks the dialog changed so its dismiss triggers a save even if no checks changed.
		parent.parent.owner.changed = true;
		parent.parent.owner.tagStore.renameTag(tagId, newName);
		parent.parent.owner.requeryTags();
	}
}
