/*
 * Passes a click on its preference to the settings activity's voice-search settings opener and
 * reports the click as handled.
 */
package com.lannora.dictroid.ui;

import android.preference.Preference;

class PreferenceClickListener implements Preference.OnPreferenceClickListener {
	final SettingsActivity	activity;

	PreferenceClickListener(final SettingsActivity act) {
		activity = act;
	}

	@Override
	public boolean onPreferenceClick(final Preference preference) {
		activity.openVoiceSearchSettings();
		return true;
	}
}
