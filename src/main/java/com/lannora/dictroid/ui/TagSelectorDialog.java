/*
 * Lets the user tick tags, backed by one cursor from the tag store. If the query fails, an error
 * task is posted and the dialog stays empty; otherwise the activity manages the cursor and
 * populateList wires up the list. The helper listeners share checkedIds, changed and the cursor,
 * and call requeryTags after each store edit.
 */
package com.lannora.dictroid.ui;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lannora.dictroid.framework.StarredDatabase;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.ErrorReporter;
import com.lannora.hanping.app.R;

import java.util.HashSet;
import java.util.Set;

public class TagSelectorDialog extends Dialog {

	static final String	TAG	= TagSelectorDialog.class.getSimpleName();

	/**
	 * Below SDK 4 check marks are set on the item views themselves instead of through the list's
	 * choice state.
	 */
	static boolean isLegacyApi() {
		return AppUtils.getSdkLevel() < 4;
	}

	final Cursor		cursor;

	/**
	 * Ids of the tags currently ticked; seeded from rows with a nonzero cnt and saved on dismiss.
	 */
	final Set			checkedIds	= new HashSet();
	final DialogHelper	activityHost;

	final TagStore	tagStore;

	/**
	 * Set by a rename so that the dismiss listener saves even when checkedIds is unchanged.
	 */
	boolean							changed		= false;

	public TagSelectorDialog(final Context context, final DialogHelper activityHost, final TagStore tagStore) {
		super(context, R.style.Theme_TagSelectorDialog);

		this.activityHost = activityHost;
		this.tagStore = tagStore;

		Cursor cursor2 = null;

		try {
			cursor2 = tagStore.query();
		} catch (SQLiteException ex) {
			ErrorReporter.logErrorWithDetails("starredDbGetStarredListsError", ex, null, context);
		}

		cursor = cursor2;

		if (cursor == null) {
			// Posting delays the toast and cancel until after construction has returned.
			final Handler h = new Handler();
			h.post(new StarredDbErrorRunnable(this));
			return;
		}

		activityHost.activity.startManagingCursor(cursor);

		this.setCancelable(true);

		this.setContentView(R.layout.tag_selector);

		populateList();
	}

	private void populateList() {
		if (cursor == null)
			return;

		final int idIndex = cursor.getColumnIndex("_id");
		final int cntCol = cursor.getColumnIndex("cnt");

		// Kept apart from checkedIds as the baseline that the dismiss listener compares against.
		final Set originalChecked = new HashSet();

		for (int i = 0; i < cursor.getCount(); ++i) {
			cursor.moveToPosition(i);
			// Any nonzero cnt marks the row as tagged; for example, cnt 3 adds that row's id to
			// both sets.
			final boolean isChecked = cursor.getInt(cntCol) != 0;
			if (isChecked) {
				final long id = cursor.getLong(idIndex);
				originalChecked.add(id);
				checkedIds.add(id);
			}
		}

		final ListView list = (ListView) findViewById(R.id.ulsListView);
		final ListAdapter adapter = new TagListAdapter(this, getContext(), android.R.layout.simple_list_item_multiple_choice, cursor);
		list.setItemsCanFocus(false);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new TagItemClickListener(this));
		list.setOnItemLongClickListener(new TagItemLongClickListener(this));

		final Button button = (Button) findViewById(R.id.createUserListButton);
		button.setOnClickListener(new CreateTagClickListener(this));

		this.setOnDismissListener(new TagSaveOnDismissListener(this, originalChecked));

		refreshChecks();
	}

	String getTagName(final int position) {
		if (cursor == null)
			return null;

		final int tagNameIndex = cursor.getColumnIndex("tag");
		cursor.moveToPosition(position);
		final String tagName = cursor.getString(tagNameIndex);
		return tagName;
	}

	String[] getTagNames(final boolean excludeDefault) {
		return StarredDatabase.readTagNames(cursor, excludeDefault);
	}

	private void refreshChecks() {
		if (isLegacyApi())
			return;
		final ListView list = (ListView) findViewById(R.id.ulsListView);
		// Clearing first drops stale positions, since rows may move after a requery.
		list.clearChoices();
		for (int i = 0; i < list.getCount(); ++i) {
			final long id = list.getItemIdAtPosition(i);
			final boolean isChecked = checkedIds.contains(id);
			list.setItemChecked(i, isChecked);
		}
	}

	final void requeryTags() {
		if (cursor == null)
			return;

		cursor.requery();
		refreshChecks();
	}

	String getFormattedString(final int resId, final Object... args) {
		return getContext().getString(resId, args);
	}
}
