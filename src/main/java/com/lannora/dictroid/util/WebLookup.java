package com.lannora.dictroid.util;

import android.app.SearchManager;
import android.content.Intent;

/**
 * Builds the intent that looks an entry up on the web, answered by whatever handles web
 * searches on the device.
 */
public class WebLookup {

	/**
	 * A web search for the entry's words (their lines joined by spaces), or for its first sense
	 * when it has no words. The subject and lookup language do not change the query.
	 */
	public static Intent createIntent(String words, Language subject, String sense,
			com.lannora.dictroid.audio.Language lang) {
		String query = StringUtils.isBlank(words) ? sense : words;
		Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
		intent.putExtra(SearchManager.QUERY,
				query == null ? "" : query.trim().replaceAll("\\s+", " "));
		return intent;
	}
}
