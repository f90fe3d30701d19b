/*
 * Accepts any preference change as it is and only tells the settings activity that something
 * changed.
 */
package com.lannora.dictroid.ui;

import android.preference.Preference;

class SettingsChangeListener implements Preference.OnPreferenceChangeListener {

	final SettingsActivity	activity;

	SettingsChangeListener(final SettingsActivity act) {
		activity = act;
	}

	@Override
	public boolean onPreferenceChange(Preference p, Object newVal) {
		activity.reportChanges();
		return true;
	}

}
