/*
 * Removes a history entry when its remove button is clicked: the string comes from the button's
 * parent's tag, is dropped from the adapter list and history store, and the list redraws.
 */
package com.lannora.dictroid.ui;

import android.view.View;
import android.view.ViewParent;

class HistoryRemoveClickListener implements View.OnClickListener {

	final HistoryAdapter owner;

	HistoryRemoveClickListener(HistoryAdapter owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		ViewParent parent = v.getParent();
		if (parent instanceof View) {
			String tag = (String) ((View) parent).getTag();
			owner.items.remove(tag);
			owner.owner.historyMgr.remove(tag);
			owner.notifyDataSetChanged();
		}
	}

}
