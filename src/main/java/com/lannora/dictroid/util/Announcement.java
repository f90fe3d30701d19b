/*
 * Immutable record of one catalog announcement: its id, an optional uri and its text.
 */
package com.lannora.dictroid.util;

import android.net.Uri;

public class Announcement {

	public final int id;
	public final Uri uri;
	public final String text;

	Announcement(int id, Uri uri, String text) {
		this.id = id;
		this.uri = uri;
		this.text = text;
	}

}
