/*
 * On a button click, opens the new-tag text dialog, handing it the existing tag names and a
 * CreateTagCallback that handles the entered name.
 */
package com.lannora.dictroid.ui;

import android.content.Context;
import android.view.View;

import com.lannora.dictroid.framework.StarredDatabase;
import com.lannora.dictroid.framework.TextInputCallback;
import com.lannora.hanping.app.R;

class CreateTagClickListener implements View.OnClickListener {
	final TagSelectorDialog	owner;

	CreateTagClickListener(final TagSelectorDialog tsd) {
		owner = tsd;
	}

	@Override
	public void onClick(final View v) {
		// The true argument is the excludeDefault flag passed through to readTagNames.
		final String[] tagNames = owner.getTagNames(true);
		final TextInputCallback callback = new CreateTagCallback(this);
		final Context context = owner.getContext();
		StarredDatabase.showEditDialog(R.string.create_tag, "", tagNames, context, callback);
	}
}
