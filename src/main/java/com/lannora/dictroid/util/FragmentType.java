package com.lannora.dictroid.util;

import android.util.Log;

import java.util.Locale;

/**
 * The uri fragments that we use for various types of queries
 */
public enum FragmentType {
	STARRED, STATIC ;
	
	public String getFragment() {
		return this.name().toLowerCase();
	}
	
	/**
	 * Matching ignores case. Unknown or null input is logged and gives null, so callers must
	 * check.
	 */
	public static FragmentType fromFragment(String uriFragment) {
		try {
			return FragmentType.valueOf(uriFragment.toUpperCase(Locale.ROOT));
		} catch (Exception e) {
			Log.e(ListTable.TAG, "Could not parse uri fragment to type: "
					+ uriFragment);
			return null;
		}
	}
	
	
}
