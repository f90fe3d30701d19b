/*
 * Handles ticking the disable-ads checkbox: it records an expiry one week ahead in shared
 * preferences, locks the checkbox and shows the expiry in its summary.
 */
package com.lannora.dictroid.ui;

import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import com.lannora.dictroid.util.ErrorReporter;

class AdsDisablePreferenceListener implements Preference.OnPreferenceChangeListener {

	final private CheckBoxPreference	checkbox;
	final SettingsActivity					activity;

	AdsDisablePreferenceListener(final SettingsActivity act, final CheckBoxPreference cbp) {
		activity = act;
		checkbox = cbp;
	}

	@Override
	public boolean onPreferenceChange(final Preference preference, final Object value) {
		// Unticking skips this block and the change is simply accepted.
		if (Boolean.TRUE == value) {
			ErrorReporter.logEvent("disableAds", null);
			checkbox.setEnabled(false);
			final SharedPreferences.Editor editor = activity.prefs.prefs.edit();
			final long NOW = System.currentTimeMillis();
			// 7 days × 24 h × 60 min × 60 s × 1000 ms = 604,800,000 ms; the L suffix makes the
			// final multiplication a long one.
			final long WEEK_MS = //
			7 * 24 * 60 * 60 * 1000L;
			final long val = NOW + WEEK_MS;
			editor.putLong("adsDisabledUntilMillis", val);
			editor.commit();
			checkbox.setSummary(
					activity.adsDisabledSummary(val));
		}
		activity.reportChanges();
		return true;
	}

}
