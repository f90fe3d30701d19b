/*
 * Names the third path segment, as audio in dictroid:/en/lib/audio. parseSubsection matches it
 * ignoring case and gives null for paths under three segments or for unknown names, which are
 * logged.
 */
package com.lannora.dictroid.util;

import android.net.Uri;
import android.util.Log;

import java.util.List;
import java.util.Locale;

public enum UriSubsection {
	AUDIO, LISTS, STREAM, ;
	public String toPathName() {
		return name().toLowerCase();
	}

	public static UriSubsection parseSubsection(Uri uri) {
		List<String> segments = uri.getPathSegments();
		UriSubsection subsection;
		if (segments.size() < 3) {
			subsection = null;
		} else {
			String segment = segments.get(2);
			try {
				subsection = UriSubsection.valueOf(segment.toUpperCase(Locale.ROOT));
			} catch (Exception e) {
				Log.w(SubjectUriBuilder.TAG, "Unknown third-level path segment: "
						+ uri);
				subsection = null;
			}
		}
		return subsection;
	}
}
