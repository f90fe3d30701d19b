/*
 * Stores a Hanzi character-type choice from a list preference, then updates that list's default
 * value and summary and tells the settings activity.
 */
package com.lannora.dictroid.ui;

import android.preference.ListPreference;
import android.preference.Preference;

import com.lannora.dictroid.audio.HanziCharType;
import com.lannora.dictroid.audio.HanziPrefs;

class SearchModeChangeListener implements Preference.OnPreferenceChangeListener {

	private final HanziPrefs	settings;
	final SettingsActivity			activity;
	private final ListPreference	preference;

	SearchModeChangeListener(final SettingsActivity act, final HanziPrefs cs, final ListPreference lp) {
		activity = act;
		settings = cs;
		preference = lp;
	}

	@Override
	public boolean onPreferenceChange(final Preference pref, final Object newVal) {
		String nv = String.valueOf(newVal);
		// Entry values must be exact HanziCharType names, because valueOf throws
		// IllegalArgumentException for anything else.
		final HanziCharType mode = HanziCharType.valueOf(nv);
		settings.setCharType(mode);
		// Setting the default keeps the list's preselected entry in step with the stored mode.
		preference.setDefaultValue(mode.name());
		preference.setSummary(SettingsActivity.charDisplayLabel(mode));
		activity.reportChanges();
		return true;
	}

}
