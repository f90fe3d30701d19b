package com.lannora.dictroid.ui;

import com.lannora.dictroid.query.WordListDescriptor;

/**
 * used for communication from components of {@link QuicksView}
 */
public interface TermCallback {
	/**
	 * Receives the word list descriptor the user picked.
	 */
	void onTermSelected(WordListDescriptor term);
}
