package com.lannora.dictroid.ui;

/**
 * used for communication from components of {@link QuicksView}
 */
public interface StringCallback {
	/**
	 * Receives the history string the user picked.
	 */
	void onStringSelected(String string);
}
