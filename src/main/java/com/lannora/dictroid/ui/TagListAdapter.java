/*
 * Binds each tag row to a checked text view, reading the id and name from the dialog's shared
 * cursor and marking the default tag.
 */
package com.lannora.dictroid.ui;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ResourceCursorAdapter;

class TagListAdapter extends ResourceCursorAdapter {
	private int			idColumn;
	final TagSelectorDialog	owner;

	private int			tagColumn;

	TagListAdapter(final TagSelectorDialog tsd, final Context context, final int layout, final Cursor c) {
		super(context, layout, c);
		owner = tsd;
		idColumn = owner.cursor.getColumnIndex("_id");
		tagColumn = owner.cursor.getColumnIndex("tag");
	}

	@Override
	public void bindView(final View view, final Context context, final Cursor cursor2) {
		if (owner.cursor == null)
			return;

		final CheckedTextView checkedTextView = (CheckedTextView) view;
		// Reads the dialog's cursor rather than the cursor2 argument; the adapter moves the cursor
		// to the row before binding, and both are the same object here.
		final long id = owner.cursor.getLong(idColumn);
		String tag = owner.cursor.getString(tagColumn);
		// The default tag gets a suffix, so "Work" shows as "Work (default)".
		if (id == owner.tagStore.getDefaultTagId())
			tag += " (default)";

		if (TagSelectorDialog.isLegacyApi()) {
			final boolean isChecked = owner.checkedIds.contains(id);
			final boolean stale = isChecked != checkedTextView.isChecked();
			if (stale)
				checkedTextView.setChecked(isChecked);
		}

		checkedTextView.setText(tag);
	}
}
