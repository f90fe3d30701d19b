/*
 * Shows a menu for a long-pressed tag, titled with its name. It offers rename, delete and set or
 * clear default, plus a move-to-top entry for rows after the first; TagMenuClickListener handles
 * the choice by index.
 */
package com.lannora.dictroid.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

import com.lannora.hanping.app.R;

class TagItemLongClickListener implements AdapterView.OnItemLongClickListener {

	final TagSelectorDialog	owner;

	TagItemLongClickListener(final TagSelectorDialog tsd) {
		owner = tsd;
	}

	@Override
	public boolean onItemLongClick(final AdapterView adapterView, final View view,
			final int position, final long id)
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(owner.getContext());
		builder.setCancelable(true);

		final String tagName = owner.getTagName(position);

		builder.setTitle(owner.getFormattedString(R.string.tag_X, tagName));

		// Whether the tag is the default picks the third item's label and is passed on, so the
		// menu clears the default rather than setting it.
		final boolean isDefaultTag = id == owner.tagStore.getDefaultTagId();
		int defaultOptionId = isDefaultTag ? R.string.clear_as_default : R.string.set_as_default;

		// the first entry has no "move to top" option
		final String[] items = 0 == position ? new String[] //
		{ owner.getFormattedString(R.string.rename),
				owner.getFormattedString(R.string.delete),
				owner.getFormattedString(defaultOptionId)
		} : new String[] //
				{ owner.getFormattedString(R.string.rename),
						owner.getFormattedString(R.string.delete),
						owner.getFormattedString(defaultOptionId),
						owner.getFormattedString(R.string.move_to_top)
				};

		// The item order above fixes the indexes TagMenuClickListener tests: 0 rename, 1 delete, 2
		// default, 3 move to top.
		final TagMenuClickListener listener = new TagMenuClickListener(this, tagName, isDefaultTag, id);

		builder.setItems(items, listener);

		builder.show();

		// returns:
		// true if the callback consumed the long click, false otherwise.
		return true;
	}
}
