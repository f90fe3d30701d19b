/*
 * Storage operations the tag dialog calls, keyed by tag id; createTag reports failure with a
 * negative id.
 */
package com.lannora.dictroid.ui;

import android.database.Cursor;

import java.util.Set;

public interface TagStore {
	long createTag(String newName);

	Cursor query();

	void setDefaultTag(long tagId);

	void setTagTime(long tagId, long longValue);

	void renameTag(long tagId, String newName);

	void saveTags(Set tagIds);

	long getDefaultTagId();

	void deleteTag(long tagId);
}
