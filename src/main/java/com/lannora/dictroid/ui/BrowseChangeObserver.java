/*
 * Refreshes the browse activity's navigation buttons whenever the observed data set reports a
 * change.
 */
package com.lannora.dictroid.ui;

import android.database.DataSetObserver;

class BrowseChangeObserver extends DataSetObserver {

	final BrowseActivity owner;

	BrowseChangeObserver(BrowseActivity owner) {
		this.owner = owner;
	}

	@Override
	public void onChanged() {
		owner.updateNavigationButtons();
	}
}
