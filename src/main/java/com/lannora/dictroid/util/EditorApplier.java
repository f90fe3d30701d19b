package com.lannora.dictroid.util;

import android.content.SharedPreferences;

/**
 * Class to avoid API 9 incompatibility errors.
 *
 */
class EditorApplier {
	/**
	 * Call only when the SDK level is above 8, as TrackingEditor does.
	 */
	static void applyEditor(SharedPreferences.Editor editor) {
		editor.apply();
	}
}
