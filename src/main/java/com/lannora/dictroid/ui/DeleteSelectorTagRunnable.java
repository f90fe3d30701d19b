/*
 * Deletes a confirmed tag and drops its id from the checked set, so the dismiss-time save leaves
 * it out, then refreshes the list.
 */
package com.lannora.dictroid.ui;

class DeleteSelectorTagRunnable implements Runnable {
	final TagMenuClickListener	parent;
	private final long			tagId;

	DeleteSelectorTagRunnable(final TagMenuClickListener parent, final long tagId) {
		this.parent = parent;
		this.tagId = tagId;
	}

	@Override
	public void run() {
		parent.parent.owner.tagStore.deleteTag(tagId);
		parent.parent.owner.checkedIds.remove(tagId);
		parent.parent.owner.requeryTags();
	}
}
