/*
 * Names the second path segment of dictroid URIs, as dict in dictroid:/en/dict/main. parseSection
 * matches it ignoring case and gives null when it is missing or unknown, logging the unknown case.
 */
package com.lannora.dictroid.util;

import android.net.Uri;
import android.util.Log;

import java.util.List;
import java.util.Locale;

public enum UriSection {
	APP, DICT, LIB, LIST, WORD, ;
	public String toPathName() {
		return name().toLowerCase();
	}

	public static UriSection parseSection(Uri uri) {
		List<String> segments = uri.getPathSegments();
		UriSection section;
		if (segments.size() < 2) {
			section = null;
		} else {
			String segment = segments.get(1);
			try {
				section = UriSection.valueOf(segment.toUpperCase(Locale.ROOT));
			} catch (Exception e) {
				Log.w(SubjectUriBuilder.TAG, "Unknown second-level path segment: " + uri);
				section = null;
			}
		}
		return section;
	}
}
