/*
 * Deletes a starred tag by name when run, as the OK action of the delete confirmation, and then
 * rebuilds the starred list.
 */
package com.lannora.dictroid.ui;

import android.widget.ListView;

class DeleteTagRunnable implements Runnable {

	private final ListView listView;
	private final String tagName;

	final TagActionClickListener owner;

	DeleteTagRunnable(TagActionClickListener owner, String tagName,
			ListView listView) {
		this.owner = owner;
		this.tagName = tagName;
		this.listView = listView;
	}

	@Override
	public void run() {
		// The id is looked up from the name at run time.
		long tagId = owner.owner.starredMgr.getTagId(tagName);
		owner.owner.starredMgr.deleteTag(tagId);
		owner.owner.setStarredAdapter(listView);
	}
}
