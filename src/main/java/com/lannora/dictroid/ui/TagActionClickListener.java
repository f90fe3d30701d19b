/*
 * Runs the tag action picked from a list dialog. Rename opens an edit dialog seeded with the tag
 * name and the current tag names, passing the entered name to RenameTagCallback. Delete asks for
 * confirmation and runs DeleteTagRunnable on OK. Export shows a message dialog that starts the
 * export through ExportTermRunnable.
 */
package com.lannora.dictroid.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.ListView;

import com.lannora.dictroid.framework.StarredDatabase;
import com.lannora.dictroid.query.WordListDescriptor;
import com.lannora.hanping.app.R;

class TagActionClickListener implements DialogInterface.OnClickListener {
	private final TagAction[] actions;
	private final ListView listView;
	private final String tagName;
	private final WordListDescriptor term;

	final QuicksView owner;

	TagActionClickListener(QuicksView owner, TagAction[] actions,
			String tagName, ListView listView, WordListDescriptor term) {
		this.owner = owner;
		this.actions = actions;
		this.tagName = tagName;
		this.listView = listView;
		this.term = term;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// owner.context must be an Activity, because the dialog helper is built from it.
		Activity activity = (Activity) owner.context;
		final DialogHelper dialogHelper = new DialogHelper(activity);
		// which indexes the actions array, so the dialog's items must be listed in the same order
		// as that array.
		TagAction action = actions[which];
		switch (action) {
		case RENAME:
			StarredDatabase.showEditDialog(R.string.rename_tag, tagName,
					owner.starredMgr.getTagNames(true), owner.getContext(),
					new RenameTagCallback(this, tagName, listView));
			break;
		case DELETE:
			Runnable deleteRun = new DeleteTagRunnable(this, tagName, listView);
			String tagDeletePrompt = owner.context
					.getString(R.string.confirm_delete);
			dialogHelper.showOkCancelDialog(tagDeletePrompt, R.string.ok,
					R.string.cancel, deleteRun, null);
			break;
		case EXPORT:
			Runnable exportRun = new ExportTermRunnable(this, term);
			String exportMessage = owner.context
					.getString(R.string.export_to_TSV_file);
			dialogHelper.showMessageDialog(exportMessage, exportRun, true);
			break;
		}
	}
}
