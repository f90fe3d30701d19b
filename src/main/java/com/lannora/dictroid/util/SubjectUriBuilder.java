/*
 * Builds dictroid URIs of the form dictroid:/<subject>/<section>/..., plus word and search query
 * strings, and wraps them in intents for the redirect activity. Builders are per subject and kept
 * in a static registry: forSubjectCode returns the registered one or creates a base builder, and
 * the constructor registers itself. Static helpers resolve the subject from the context's package
 * name, and if that fails they log it and return null.
 */
package com.lannora.dictroid.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.lannora.dictroid.audio.Language;
import com.lannora.dictroid.query.MatchType;

import java.util.HashMap;
import java.util.Map;

/**
 * Builder for creating URIs for various subject-specific Dictroid resources and
 * actions
 */
public class SubjectUriBuilder {

	/**
	 * Also used by UriSection and UriSubsection when logging an unknown path segment.
	 */
	static final String TAG = SubjectUriBuilder.class.getSimpleName();

	/**
	 * Registry from subject code to builder, shared by forSubjectCode and the constructor.
	 */
	private static final Map INSTANCES = new HashMap();

	/**
	 * On a clash the warning is logged, and only a subclass instance takes over the slot, so a
	 * plain builder never displaces a subclass one.
	 */
	protected SubjectUriBuilder(String subjectCode) {
		if (subjectCode == null)
			throw new NullPointerException("subjectCode null");
		this.subjectCode = subjectCode.toLowerCase();
		synchronized (this) {
			SubjectUriBuilder existing = (SubjectUriBuilder) INSTANCES
					.get(subjectCode);
			if (existing == null)
				INSTANCES.put(subjectCode, this);
			else {
				Log.w(TAG, "Subject code: " + subjectCode
						+ ", existing UriBuilder: " + existing.getClass()
						+ ", new UriBuilder: " + getClass());
				// a subclass instance replaces the existing registration
				if (getClass() != SubjectUriBuilder.class)
					INSTANCES.put(subjectCode, this);
			}
		}
	}

	/**
	 * Lowercasing makes lookups ignore case. On a miss the new builder registers itself in its
	 * constructor and is then put again here.
	 */
	public static synchronized SubjectUriBuilder forSubjectCode(
			String subjectCode) {
		if (subjectCode == null)
			throw new NullPointerException("subjectCode null");
		subjectCode = subjectCode.toLowerCase();
		SubjectUriBuilder builder = (SubjectUriBuilder) INSTANCES
				.get(subjectCode);
		if (builder == null) {
			builder = new SubjectUriBuilder(subjectCode);
			INSTANCES.put(subjectCode, builder);
		}
		return builder;
	}

	public static SubjectUriBuilder forUri(Uri uri) {
		com.lannora.dictroid.util.Language subject = com.lannora.dictroid.util.Language.fromUri(uri);
		return subject == null ? null : subject.getSubject();
	}

	/**
	 * Explicit intent to the redirect activity carrying the URI, kept out of the recents list.
	 */
	public static Intent createRedirectIntent(Uri uri, Context context) {
		Intent intent = new Intent();
		intent.setClassName(context,
				"com.lannora.dictroid.ui.RedirectActivity");
		intent.setData(uri);
		intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		return intent;
	}

	/**
	 * Home is a search for the empty string, so the URI ends in ?search= with no value.
	 */
	public static Intent createHomeIntent(Context context) {
		Intent intent = createSearchIntent("", null, context);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}

	public static Intent createSearchIntent(String search, Language language,
			Context context) {
		return createRedirectIntent(buildSearchUri(search, language, context),
				context);
	}

	public static Uri getSearchUri(String search, Context context) {
		return buildSearchUri(search, null, context);
	}

	/**
	 * Example: search "a b" with no language gives dictroid:/<subject>/app?search=a%20b. A null
	 * search leaves the bare app URI, and an unresolved subject gives null.
	 */
	public static Uri buildSearchUri(String search, Language language,
			Context context) {
		Uri uri = null;
		com.lannora.dictroid.util.Language subject = com.lannora.dictroid.util.Language.fromPackageName(context);
		if (subject == null)
			Log.e(TAG, "Unable to read subject code from context: " + context);
		else {
			uri = subject.getSubject().buildPath(UriSection.APP);
			if (search != null) {
				String uriString = uri.toString();
				uriString += "?search=" + Uri.encode(search);
				if (language != null)
					uriString += "&lang=" + language.getCode();
				uri = Uri.parse(uriString);
			}
		}
		return uri;
	}

	public static void startRedirect(Uri uri, Context context) {
		context.startActivity(createRedirectIntent(uri, context));
	}

	public static void startSearch(Context context, Language language,
			String search) {
		startRedirect(buildSearchUri(search, language, context), context);
	}

	public static Uri appendId(Uri uri, long id) {
		uri = Uri.parse(uri.toString() + "/" + id);
		return uri;
	}

	/**
	 * The path is <subject>/app/stream/<subjectCode>. An offset of zero or more becomes the
	 * fragment, so offset 10 gives ...#10, and a negative offset is left out.
	 */
	public static Uri getStreamUri(int subjectCode, int offset, Context context) {
		Uri uri = null;
		com.lannora.dictroid.util.Language subject = com.lannora.dictroid.util.Language.fromPackageName(context);
		if (subject == null)
			Log.e(TAG, "Unable to read subject code from context: " + context);
		else {
			uri = subject.getSubject().buildSubPath(UriSection.APP,
					UriSubsection.STREAM, String.valueOf(subjectCode));
			if (offset >= 0)
				uri = Uri.parse(uri.toString() + "#" + offset);
		}
		return uri;
	}

	/**
	 * With no dict URI the word query goes to the subject's dict section. Otherwise it is appended
	 * to the given dict.
	 */
	public Uri buildWordUri(MatchType matchType, Uri dict, String... keys) {
		return dict == null ? getDictWordUri(matchType, keys)
				: appendWordQuery(matchType, dict, keys);
	}

	/**
	 * The type parameter is added only for a non-default match type, as its lowercase enum name.
	 */
	public static Uri appendWordQuery(MatchType matchType, Uri dict,
			String... keys) {
		String word = joinWords(keys);
		String uriString = dict.toString();
		uriString += "?word=" + word;
		if (matchType != null && matchType != MatchType.DEFAULT)
			uriString += "&type=" + matchType.name().toLowerCase();
		return Uri.parse(uriString);
	}

	public Uri getDictWordUri(MatchType matchType, String... keys) {
		String word = joinWords(keys);
		Uri uri = buildPath(UriSection.DICT);
		uri = Uri.parse(uri.toString() + "?" + "word" + "=" + word);
		if (matchType != null && matchType != MatchType.DEFAULT)
			uri = Uri.parse(uri.toString() + "&type="
					+ matchType.name().toLowerCase());
		return uri;
	}

	private static String joinWords(String... keys) {
		String word = StringUtils.joinPlusEncoded(keys);
		return word;
	}

	public void startWordActivity(Context context, Uri uri, String... keys) {
		startRedirect(buildWordUri(MatchType.DEFAULT, uri, keys), context);
	}

	/**
	 * Example: word "Cat" gives dictroid:/<subject>/list/<fragment>/cat. A static list needs a
	 * word as its id, so a blank one is logged and gives null, and a null word for other types
	 * leaves the bare list path.
	 */
	public Uri getWordListUri(FragmentType type, String word) {
		if (type == null)
			throw new NullPointerException("type is null");
		Uri uri = buildPath(UriSection.LIST, type.getFragment());
		// a static list uri needs an id
		if (FragmentType.STATIC == type && StringUtils.isBlank(word)) {
			Map attributes = null;
			ErrorReporter.logEventNoContext("staticListUriMissingId", attributes);
			uri = null;
		} else if (word != null)
			uri = appendSegments(uri, Uri.encode(word.toLowerCase()));
		return uri;
	}

	private Uri buildPath(UriSection section, String... segments) {
		return buildSubjectPath(subjectCode, section, segments);
	}

	/**
	 * Example: subject en, section DICT and segment main give dictroid:/en/dict/main.
	 */
	private static Uri buildSubjectPath(String subjectCode,
			UriSection section, String... segments) {
		Uri uri = Uri.parse("dictroid" + ":/" + subjectCode);
		uri = appendSegments(uri, section.toPathName());
		if (segments.length > 0)
			uri = appendSegments(uri, segments);
		return uri;
	}

	private Uri buildSubPath(UriSection section, UriSubsection subsection,
			String... segments) {
		Uri uri = buildPath(section, subsection.toPathName());
		if (segments.length > 0)
			uri = appendSegments(uri, segments);
		return uri;
	}

	/**
	 * Uri.withAppendedPath adds each segment as already-encoded text, which is why getWordListUri
	 * encodes the word first.
	 */
	private static Uri appendSegments(Uri uri, String... segments) {
		for (String segment : segments)
			uri = Uri.withAppendedPath(uri, segment);
		return uri;
	}

	/**
	 * Lowercased subject code that starts every path this instance builds.
	 */
	private final String subjectCode;

	public Uri getLibraryAudioUri(String... segments) {
		return appendSegments(
				buildSubPath(UriSection.LIB, UriSubsection.AUDIO), segments);
	}

	public Uri getLibraryListsUri() {
		return buildSubPath(UriSection.LIB, UriSubsection.LISTS);
	}

	public Uri getDictUri(String dictName) {
		Uri uri = buildPath(UriSection.DICT);
		uri = appendSegments(uri, dictName);
		return uri;
	}
}
