/*
 * Stores a phonetic-system choice from a list preference, then updates that list's default and
 * summary and tells the settings activity.
 */
package com.lannora.dictroid.ui;

import android.preference.ListPreference;
import android.preference.Preference;

import com.lannora.dictroid.audio.PhoneticSystem;
import com.lannora.dictroid.audio.PhoneticSystemPrefs;

class SearchLocaleChangeListener implements Preference.OnPreferenceChangeListener {

	private final PhoneticSystemPrefs	settings;
	final SettingsActivity					activity;
	private final ListPreference			preference;

	SearchLocaleChangeListener(final SettingsActivity act, final PhoneticSystemPrefs cs, final ListPreference lp) {
		activity = act;
		settings = cs;
		preference = lp;
	}

	@Override
	public boolean onPreferenceChange(final Preference pref, final Object newVal) {
		String nv = String.valueOf(newVal);
		// valueOf throws IllegalArgumentException for a value that is not a constant name, so the
		// list's entry values must match the enum exactly.
		final PhoneticSystem system = PhoneticSystem.valueOf(nv);
		settings.setPhoneticSystem(system);
		preference.setDefaultValue(system.name());
		preference.setSummary(SettingsActivity.phoneticSystemLabel(system));
		activity.reportChanges();
		return true;
	}

}
