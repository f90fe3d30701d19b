/*
 * Reacts to dictionary install events by ignoring the URI and, on any error, finishing the
 * activity through the search controller.
 */
package com.lannora.dictroid.ui;

import android.net.Uri;

class UriLoadListener implements InstallListener {
	final SearchController	owner;

	UriLoadListener(final SearchController owner) {
		this.owner = owner;
	}

	@Override
	public void onDictionaryUri(Uri uri) {
		// do nothing
	}

	@Override
	public void onDictionaryError(final InstallError errorType, final Exception error) {
		owner.finishActivity();
	}
}
