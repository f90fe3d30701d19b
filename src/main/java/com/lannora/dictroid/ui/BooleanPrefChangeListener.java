package com.lannora.dictroid.ui;

import android.preference.Preference;

import com.lannora.dictroid.framework.CustomFontManager;

class BooleanPrefChangeListener implements Preference.OnPreferenceChangeListener {

	final SettingsActivity				activity;

	private final CustomFontManager	store;

	BooleanPrefChangeListener(final SettingsActivity act, final CustomFontManager si) {
		activity = act;
		store = si;
	}

	@Override
	public boolean onPreferenceChange(final Preference pref, final Object val) {
		// returning false means the change is not saved
		boolean retVal = false;
		try {
			if (val == Boolean.TRUE) {
				store.setEnabled(true);
				// Blocks until the store has loaded so readiness can be checked. Returning false
				// rejects the change, so the box stays unticked.
				store.awaitLoaded();
				if (!store.isEnabled())
					return false;
			} else {
				store.setEnabled(false);
			}
			activity.reportChanges();
			retVal = true;
		} finally {
			// Runs on every path, including rejection and exceptions, so the summary always
			// matches the store.
			activity.setCustomFontSummary(pref, store);
		}
		return retVal;
	}

}
