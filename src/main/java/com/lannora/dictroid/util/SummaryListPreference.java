package com.lannora.dictroid.util;

import android.content.Context;
import android.preference.ListPreference;

/**
 * A ListPreference that, when an entry is selected, returns the summary last
 * passed to {@link #setSummary(CharSequence)} unless that summary is a plain
 * String.
 */
public class SummaryListPreference extends ListPreference {

	public SummaryListPreference(Context context) {
		super(context);
		// Captures any summary the superclass constructor set.
		summaryText = getSummary();
	}
	
	@Override
	public CharSequence getSummary() {
		CharSequence entry = getEntry();
		// With no summary or no selected entry, the superclass value is returned unchanged.
		if (super.getSummary() == null || entry == null) {
			return super.getSummary();
		} else {
			// A non-String summary, such as styled text, is returned as stored so its spans
			// survive.
			return summaryText instanceof String ?
					super.getSummary() :
					summaryText;
		}
	}
	
	@Override
	public void setSummary(CharSequence summary) {
		super.setSummary(summary);
		summaryText = summary;
	}
	
	private CharSequence summaryText;
}
