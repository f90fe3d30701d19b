/*
 * When the search button is clicked, moves the current results to their next language and
 * resubmits the same query in that language.
 */
package com.lannora.dictroid.ui;

import android.view.View;

import com.lannora.dictroid.framework.QuerySession;

class SearchButtonClickListener implements View.OnClickListener {

	final SearchActivity owner;

	private final SearchController handler;

	SearchButtonClickListener(SearchActivity owner,
			SearchController resultsHandler) {
		this.owner = owner;
		this.handler = resultsHandler;
	}

	@Override
	public void onClick(View view) {
		QuerySession results = this.owner.currentResults;
		// Acts only when results exist, cannot be toggled and allow language cycling; in every
		// other case the click does nothing.
		if (results != null && !results.canToggle()) {
			if (results.canCycleLang()) {
				// cyclically determine next lang
				results.cycleLang();
				this.handler.getAdapterHost().submit(results.getQuery(),
						results.getLang());
			}
		}
	}
}
