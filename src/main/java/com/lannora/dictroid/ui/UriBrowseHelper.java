/*
 * Browses one entry, given by id, in the dictionary that the settings find for a URI. getTarget
 * returns a single-entry source, or an empty source when the id is not found, and the starting
 * position is 0.
 */
package com.lannora.dictroid.ui;

import android.net.Uri;

/**
 * fetches a specific entryId for a given dict
 *
 */
class UriBrowseHelper extends AbstractBrowseHandler {

	private final Uri uri;
	private com.lannora.dictroid.manager.DictContainer target;
	private final long entryId;

	UriBrowseHelper(Uri uri, long entryId) {
		this.uri = uri;
		this.entryId = entryId;
	}

	@Override
	public com.lannora.dictroid.results.ResultSource getTarget(com.lannora.dictroid.framework.AppFacade dictContext) {
		// target is looked up again on every getTarget call.
		target = dictContext.getSettings().findDict(uri, null);

		com.lannora.dictroid.entry.ChainedEntry entry = target.findEntry(entryId);
		return entry == null ? new com.lannora.dictroid.results.EmptyResultSource(target) : new com.lannora.dictroid.results.SingleEntryResultSource(
				entry);
	}

	@Override
	public int getKind() {
		return 0;
	}

	@Override
	public boolean isSingle() {
		return true;
	}
}
