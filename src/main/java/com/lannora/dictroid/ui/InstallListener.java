package com.lannora.dictroid.ui;

import android.net.Uri;

/**
 * Listener for dictionary install/set-up events
 * 
 */
public interface InstallListener {

	/**
	 * Called when a requested dictionary is available at the returned URI
	 * 
	 * @param dictUri
	 *            dictionary URI
	 */
	void onDictionaryUri(final Uri dictUri);

	/**
	 * Called when the dictionary could not be installed or set up.
	 */
	void onDictionaryError(final InstallError installError, final Exception e);

}
