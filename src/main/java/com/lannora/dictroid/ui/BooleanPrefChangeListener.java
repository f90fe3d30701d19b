package com.lannora.dictroid.ui;

import android.preference.Preference;

import com.lannora.dictroid.framework.CustomFontManager;

class BooleanPrefChangeListener implements Preference.OnPreferenceChangeListener {

	final SettingsActivity				activity;

	private final CustomFontManager	fontManager;

	BooleanPrefChangeListener(final SettingsActivity activity, final CustomFontManager fontManager) {
		this.activity = activity;
		this.fontManager = fontManager;
	}

	@Override
	public boolean onPreferenceChange(final Preference pref, final Object val) {
		// returning false means the change is not saved
		boolean retVal = false;
		try {
			if (val == Boolean.TRUE) {
				fontManager.setEnabled(true);
				// Blocks until the font manager has loaded so readiness can be checked. Returning false
				// rejects the change, so the box stays unticked.
				fontManager.awaitLoaded();
				if (!fontManager.isEnabled())
					return false;
			} else {
				fontManager.setEnabled(false);
			}
			activity.reportChanges();
			retVal = true;
		} finally {
			// Runs on every path, including rejection and exceptions, so the summary always
			// matches the font manager.
			activity.setCustomFontSummary(pref, fontManager);
		}
		return retVal;
	}

}
