/*
 * Writes the owning controller's pending starred changes on a separate named thread, started by
 * flushStarred when async.
 */
package com.lannora.dictroid.ui;

class StarredFlushThread extends Thread {

	final BrowseController owner;

	StarredFlushThread(BrowseController owner,
			String string) {
		super(string);
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.starredMgr.flushPending();
	}
}
