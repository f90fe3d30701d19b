package com.lannora.dictroid.manager;

import android.net.Uri;
import android.util.Log;

import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.ErrorReporter;
import com.lannora.dictroid.util.Language;
import com.lannora.hanping.app.R;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * A way in which to address a dictionary that is bundled with the application
 * (as a database).
 * 
 */
public enum BuiltInDict {

	/**
	 * The lower-cased constant name is both the data file name and the URI key, so renaming a
	 * constant changes both.
	 */
	ABCCE(
			Language.ZH,
			"ABC Chinese-English",
			"Copyright \u00A9 2003 University of Hawai'i Press. All rights reserved.",
			R.drawable.dict_abcce, R.string.abcce_iab_msg),

	ABCEC(
			Language.EN,
			"ABC English-Chinese",
			"Copyright \u00A9 2003 University of Hawai'i Press. All rights reserved.",
			R.drawable.dict_abcec, R.string.abcec_iab_msg),

	/**
	 * 0 means there is no in-app purchase message resource. Callers must check for 0 before using
	 * getIabMessageResId.
	 */
	CCCEDICT(
			Language.ZH,
			"CC-CEDICT Chinese-English",
			"from mdbg.net distributed under a Creative Commons license, see http://creativecommons.org/licenses/by-sa/3.0",
			R.drawable.dict_cccedict, 0);;

	private final Language language;

	private final String displayName;

	private final String copyright;

	private final int iconResId;

	private final int iabMessageResId;

	final URL dataUrl;

	/**
	 * @return the default dictionaries
	 */
	public static BuiltInDict[] defaultDicts() {
		// CCCEDICT is built in but is not one of the defaults.
		return new BuiltInDict[] { ABCCE, ABCEC };
	}

	private BuiltInDict(Language language, String displayName, String copyright,
			int iconResId, int iabMessageResId) {
		this.language = language;
		this.displayName = displayName;
		this.copyright = copyright;
		this.iconResId = iconResId;
		this.iabMessageResId = iabMessageResId;
		// The data URL is resolved during enum initialisation. An IllegalStateException here fails
		// class initialisation, making every constant unusable.
		try {
			dataUrl = AppUtils.getDictFile(language, name().toLowerCase())
					.toURL();
			Log.i(DictionaryManager.LOG_TAG, "DictIdentifier: " + dataUrl);
		} catch (MalformedURLException e) {
			throw new IllegalStateException(e);
		}
	}

	private Uri cachedUri;

	/**
	 * @return the URI for this dictionary
	 */
	public Uri getUri() {
		// The subject lookup is deferred until the first request. After that the cached URI is
		// returned.
		if (cachedUri == null) {
			synchronized (this) {
				if (cachedUri == null) {
					cachedUri = language.getSubject().getDictUri(
							name().toLowerCase());
				}
			}
		}
		return cachedUri;
	}

	/**
	 * @return the language of the dictionary
	 */
	public Language getLanguage() {
		return language;
	}

	/**
	 * @return the local file for accessing the dictionary
	 */
	public File getDataFile() {
		// Returns null if the stored URL cannot be converted to a URI. The error is reported.
		File dataFile;
		try {
			dataFile = new File(dataUrl.toURI());
		} catch (URISyntaxException e) {
			ErrorReporter.logErrorWithDetails("dataUrlError", e, null, null);
			dataFile = null;
		}
		return dataFile;
	}

	/**
	 * @return the name of the dictionary presented to the user
	 */
	public String getDisplayName() {
		return displayName;
	}

	/**
	 * @return the copyright message
	 */
	public String getCopyright() {
		return copyright;
	}

	/** @return the ID of the dictionary icon resource */
	public int getIconResId() {
		return iconResId;
	}

	public int getIabMessageResId() {
		return iabMessageResId;
	}

	/**
	 * @param dictUri
	 * @return the {@code BuiltInDict} with the specified URI, or
	 *         {@code null} if there is no built-in dictionary with that URI
	 */
	public static BuiltInDict fromUri(Uri dictUri) {
		// A null URI gives null. Matching uses Uri.equals on the whole URI.
		if (dictUri == null)
			return null;
		BuiltInDict[] identifiers = BuiltInDict.values();
		for (BuiltInDict identifier : identifiers) {
			if (dictUri.equals(identifier.getUri())) {
				return identifier;
			}
		}
		return null;
	}
}
