package com.lannora.dictroid.ui;

class DeleteTagRunnable2 implements Runnable {
	final TagMenuClickListener	parent;
	private final long			tagId;

	DeleteTagRunnable2(final TagMenuClickListener tmcl, final long id) {
		parent = tmcl;
		tagId = id;
	}

	@Override
	public void run() {
		parent.parent.owner.tagStore.deleteTag(tagId);
		// Drops the deleted id so the save on dismiss does not include it.
		parent.parent.owner.checkedIds.remove(tagId);
		parent.parent.owner.requeryTags();
	}
}
