/*
 * Stores a tone-coloring choice from a list preference, then updates that list's default and
 * summary and tells the settings activity.
 */
package com.lannora.dictroid.ui;

import android.preference.ListPreference;
import android.preference.Preference;

import com.lannora.dictroid.audio.HanziColoring;
import com.lannora.dictroid.audio.HanziPrefs;

class SearchScopeChangeListener implements Preference.OnPreferenceChangeListener {

	private final HanziPrefs	settings;
	final SettingsActivity			activity;
	private final ListPreference	preference;

	SearchScopeChangeListener(final SettingsActivity act, final HanziPrefs cs, final ListPreference lp) {
		activity = act;
		settings = cs;
		preference = lp;
	}

	@Override
	public boolean onPreferenceChange(final Preference pref, final Object newVal) {
		String nv = String.valueOf(newVal);
		// Entry values must be exact HanziColoring names; valueOf throws IllegalArgumentException
		// for anything else.
		final HanziColoring coloring = HanziColoring.valueOf(nv);
		settings.setColoring(coloring);
		// The default is read back from the settings object rather than taken from the parsed
		// value.
		preference.setDefaultValue(settings.getColoring().name());
		preference.setSummary(SettingsActivity.toneColoringLabel(coloring));
		activity.reportChanges();
		return true;
	}

}
