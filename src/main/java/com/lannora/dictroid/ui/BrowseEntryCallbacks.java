/*
 * Implements TagStore for one entry by passing each tag operation to the activity's browse
 * context. Most operations that change tags first call flushStarred(false). renameTag,
 * setDefaultTag and a successful saveTags also set BrowseActivity.sActive.
 */
package com.lannora.dictroid.ui;

import android.database.Cursor;

import com.lannora.dictroid.framework.AppController;
import com.lannora.dictroid.util.ErrorReporter;
import com.lannora.hanping.app.R;

import java.util.Collections;
import java.util.Set;

/**
 * Tag callbacks for the entry shown in {@link BrowseActivity}.
 * 
 * 
 */
class BrowseEntryCallbacks implements TagStore {

	final BrowseActivity activity;
	/**
	 * Id of the entry whose tags are handled. 0 means the entry is not stored yet, so saveTags
	 * must add it before it can attach tags.
	 */
	private final long entryId;

	BrowseEntryCallbacks(BrowseActivity activity, long entryId) {
		this.activity = activity;
		this.entryId = entryId;
	}

	@Override
	public void deleteTag(long tagId) {
		activity.browseContext.flushStarred(false);
		activity.browseContext.deleteTag(tagId);
		// Reloads the shown entry after the deletion and before any switch to the default tag.
		activity.reloadEntry();
		// The switch to the default tag only happens while there is a default tag.
		if (activity.browseContext.getDefaultTagId() >= 0) {
			activity.useDefaultTag();
		}
	}

	@Override
	public void renameTag(long tagId, String newName) {
		activity.browseContext.flushStarred(false);
		activity.browseContext.renameTag(tagId, newName);
		BrowseActivity.sActive = true;
	}

	@Override
	public Cursor query() {
		return activity.browseContext.queryTags(entryId);
	}

	@Override
	public long getDefaultTagId() {
		return activity.browseContext.getDefaultTagId();
	}

	@Override
	public void setDefaultTag(long tagId) {
		activity.browseContext.flushStarred(false);
		activity.browseContext.setDefaultTagId(tagId);
		BrowseActivity.sActive = true;
	}

	@Override
	public long createTag(String tagName) {
		return activity.browseContext.createTag(tagName);
	}

	@Override
	public void saveTags(Set newTagIds) {
		if (entryId == 0) {
			// we first need to star the entry
			activity.browseContext.flushStarred(false);
			// addEntry returns the new entry's id. A negative value means it could not be added,
			// so the failure is logged, a toast is shown and no tags are saved.
			long newId = activity.browseContext
					.addEntry(activity.currentEntry.getKey());
			if (newId < 0) {
				ErrorReporter
						.logEventNoContext("setTagsError", Collections
								.singletonMap("key1", activity.currentEntry
										.getKey().joinKeys()));
				AppController appController = activity.browseContext.dictContext
						.getAppConfig();
				appController.showToastRes(R.string.unable_to_set_tags);
				return;
			}
			activity.browseContext.setTags(newId, newTagIds);
		} else {
			activity.browseContext.setTags(entryId, newTagIds);
		}
		// Reached only after tags were saved, because the failure path above returns before this
		// line.
		BrowseActivity.sActive = true;
	}

	@Override
	public void setTagTime(long tagId, long timeCreatedOrUpdated) {
		activity.browseContext.updateTagTimestamp(tagId, timeCreatedOrUpdated);
	}
}
