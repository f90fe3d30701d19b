/*
 * Takes the name entered in the create-tag dialog and asks the tag store to create it, then either
 * refreshes the tag list or shows a failure toast.
 */
package com.lannora.dictroid.ui;

import android.content.Context;
import android.widget.Toast;

import com.lannora.dictroid.framework.TextInputCallback;
import com.lannora.hanping.app.R;

class CreateTagCallback implements TextInputCallback {
	final CreateTagClickListener	parent;

	CreateTagCallback(final CreateTagClickListener ctcl) {
		parent = ctcl;
	}

	@Override
	public void accept(final String newName) {
		final long id = parent.owner.tagStore.createTag(newName);
		// A negative id signals that creation failed.
		if (id >= 0)
			parent.owner.requeryTags();
		else {
			final String msg = parent.owner.getFormattedString(R.string.unable_to_create_X, newName);
			final Context context = parent.owner.getContext();
			Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
		}
	}
}
