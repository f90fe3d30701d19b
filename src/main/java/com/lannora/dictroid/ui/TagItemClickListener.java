/*
 * Toggles a tag's id in the dialog's checked set on each row click.
 */
package com.lannora.dictroid.ui;

import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckedTextView;

class TagItemClickListener implements AdapterView.OnItemClickListener {
	final TagSelectorDialog	owner;

	TagItemClickListener(final TagSelectorDialog tsd) {
		owner = tsd;
	}

	@Override
	public void onItemClick(final AdapterView adapterView, final View view,
			final int position, final long id) {
		if (owner.checkedIds.contains(id))
			owner.checkedIds.remove(id);
		else
			owner.checkedIds.add(id);
		// Below SDK 4 the row's check mark is set by hand; newer levels rely on the list's choice
		// state, which refreshChecks sets.
		if (TagSelectorDialog.isLegacyApi()) {
			((CheckedTextView) view).setChecked(owner.checkedIds.contains(id));
		}
	}
}
