/*
 * Maps the night-mode checkbox onto the user theme: a tick stores NIGHT and any other value stores
 * DEFAULT, then the settings screen is told of the change.
 */
package com.lannora.dictroid.ui;

import android.preference.Preference;

import com.lannora.dictroid.framework.ThemeMode;

class NightModeChangeListener implements Preference.OnPreferenceChangeListener {

	final SettingsActivity			activity;

	NightModeChangeListener(final SettingsActivity act) {
		activity = act;
	}

	@Override
	public boolean onPreferenceChange(final Preference pref, final Object newVal) {

		activity.prefs.setUserTheme(Boolean.TRUE == newVal ? ThemeMode.NIGHT : ThemeMode.DEFAULT);
		activity.reportChanges();

		return true;
	}

}
