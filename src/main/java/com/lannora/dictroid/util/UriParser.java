/*
 * Turns dictroid URIs back into query objects and normalises dict URIs. Paths follow
 * <subject>/<section>/<name>[/<id>]. parseUri reads the section from the second segment and hands
 * the URI to the search, dict, list or word parser, and each reads its parameters through
 * getQueryParam. The legacy schemes are handled on their own: dictroiddict URIs are rewritten to
 * dict URIs, dictroidquery URIs become text queries, and dictroidwordlist URIs are parsed from
 * their path.
 */
package com.lannora.dictroid.util;

import android.net.Uri;
import android.util.Log;

import com.lannora.dictroid.audio.Language;
import com.lannora.dictroid.audio.Languages;
import com.lannora.dictroid.query.MatchType;
import com.lannora.dictroid.query.SubjectQuery;
import com.lannora.dictroid.query.TextQuery;
import com.lannora.dictroid.query.TypedLookup;
import com.lannora.dictroid.query.WordListDescriptor;
import com.lannora.dictroid.query.WordListQuery;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class UriParser {
	private static final String TAG = UriParser.class.getSimpleName();

	/**
	 * Only the dictroiddict scheme is rewritten, with its last path segment taken as the dict name
	 * under the expected subject. Any other string is returned parsed as it is.
	 */
	public static Uri parseLegacyUri(String uriString, com.lannora.dictroid.util.Language expectedSubject) {
		Uri uri;
		if (uriString == null)
			uri = null;
		else {
			uri = Uri.parse(uriString);
			if ("dictroiddict".equals(uri.getScheme()))
				if (expectedSubject == null) {
					Log.w(TAG,
							"Unable to parse legacy dict uri (because no expected subjectCode): "
									+ uri);
					uri = null;
				} else {
					String dictName = uri.getLastPathSegment();
					uri = expectedSubject.getSubject().getDictUri(dictName);
				}
		}
		return uri;
	}

	/**
	 * Example: dictroid:/en/dict/main/42?word=x strips to four segments and is rebuilt as
	 * dictroid:/en/dict/main. Exactly three segments are returned stripped, and fewer than three
	 * give null.
	 */
	public static Uri normalizeDictUri(Uri uri) {
		if (uri == null)
			return null;
		Uri normalized = uri;
		normalized = stripQuery(normalized);

		List<String> segments = normalized.getPathSegments();
		if (segments.size() < 3)
			normalized = null;
		else if (segments.size() == 3)
			/* already normalized */
			;
		else {
			SubjectUriBuilder uriBuilder = SubjectUriBuilder.forUri(normalized);
			normalized = uriBuilder.getDictUri(segments.get(2));
		}
		return normalized;
	}

	/**
	 * Parses a dict entry uri into its dict uri and entry id
	 */
	public static Pair2<Uri, Long> parseEntryUri(Uri uri) {
		if (uri == null)
			return null;
		// Example: dictroid:/en/dict/main/42 gives the pair (dictroid:/en/dict/main, 42). Any
		// other segment count, or a last segment that isn't a number, is logged and gives null.
		List<String> segments = uri.getPathSegments();
		if (segments.size() != 4) {
			Log.w(TAG, "expected 4 path segments in dict entry uri: " + uri);
			return null;
		}
		String lastSegment = segments.get(3);
		long id;
		try {
			id = Long.parseLong(lastSegment);
		} catch (NumberFormatException e) {
			Log.w(TAG, "entry id missing at end of uri: " + uri);
			return null;
		}
		String dictName = segments.get(2);
		SubjectUriBuilder uriBuilder = SubjectUriBuilder.forUri(uri);
		uri = uriBuilder.getDictUri(dictName);
		return uri == null ? null : Pair2.of(uri, id);
	}

	/**
	 * Below SDK level 4 the value comes from findQueryParam's own scan of the encoded query, and
	 * otherwise from Uri.getQueryParameter.
	 */
	public static String getQueryParam(Uri uri, String key) {
		if (AppUtils.getSdkLevel() < 4)
			return findQueryParam(uri, key);
		return uri.getQueryParameter(key);
	}

	/**
	 * Returns the decoded value of the first pair whose key starts the query or follows '&'.
	 * Example: for "a=1&word=cat" and key word, n is 12-4-1=7. The key is found at 4, with '=' at
	 * 8 and '&' at 3, and no later '&' means the value runs to the end, so "cat" is returned.
	 */
	private static String findQueryParam(Uri uri, String key) {
		String query = uri.getEncodedQuery();
		if (query == null)
			return null;

		String encodedKey = Uri.encode(key, null);
		int keyLength = encodedKey.length();
		// n is the last start index at which the key and its '=' still fit.
		int idx = 0, n = query.length() - keyLength - 1;
		for (;;) {
			if (idx > n) {
				return null;
			}

			idx = query.indexOf(encodedKey, idx);
			if (idx == -1)
				return null;
			int endKey = idx + keyLength;
			if (endKey >= query.length())
				return null;
			// A key followed by anything but '=' (wordlist=) or not preceded by '&' (xword=) is
			// only a partial match, so the search goes on past it.
			if (query.charAt(endKey) != '=') {
				idx = endKey + 1;
				continue;
			}
			if (idx != 0) {
				if (query.charAt(idx - 1) != '&') {
					idx = endKey + 1;
					continue;
				}
			}
			int next = query.indexOf('&', endKey);
			if (next == -1)
				next = query.length();
			return Uri.decode(query.substring(endKey + 1, next));
		}
	}

	/**
	 * Any URI that isn't dictroidquery goes through parseUri and is kept only if the result is a
	 * TextQuery.
	 */
	public static TextQuery parseQuery(Uri uri) {
		TextQuery query;
		if ("dictroidquery".equals(uri.getScheme()))
			query = parseTqQuery(uri);
		else {
			SubjectQuery parsed = parseUri(uri);
			query = !(parsed instanceof TextQuery) ? null : (TextQuery) parsed;
		}
		return query;
	}

	/**
	 * A missing tqstr throws IllegalStateException, while a missing tqlang just leaves the
	 * language null.
	 */
	private static TextQuery parseTqQuery(Uri uri) {
		String queryStr = getQueryParam(uri, "tqstr");
		if (queryStr == null)
			throw new IllegalStateException("Could not find tqstr key: "
					+ uri.toString());
		String languageCode = getQueryParam(uri, "tqlang");
		Language language = languageCode == null ? null : Languages
				.forCode(languageCode);
		return new TextQuery(queryStr, language, null);
	}

	/**
	 * word takes precedence over search, and with neither the result is null.
	 */
	public static SubjectQuery parseDictQuery(Uri uri) {
		SubjectQuery query = null;
		if (getQueryParam(uri, "word") != null)
			query = parseWordQuery(uri);
		else if (getQueryParam(uri, "search") != null)
			query = parseSearchQuery(uri);
		return query;
	}

	private static TextQuery parseSearchQuery(Uri uri) {
		TextQuery query = null;
		String txt = getQueryParam(uri, "search");
		if (txt != null) {
			String languageCode = getQueryParam(uri, "lang");
			Language language = languageCode == null ? null : Languages
					.forCode(languageCode);
			query = new TextQuery(txt, language, null);
		}
		return query;
	}

	/**
	 * Example: dictroid:/en/dict/main?word=... gives a lookup in dictroid:/en/dict/main.
	 * dictroid:/en/dict?word=... has only two segments, so it normalises to null and becomes a
	 * subject-wide lookup.
	 */
	private static TypedLookup parseWordQuery(Uri uri) {
		String encodedWord = getQueryParam(uri, "word");
		TypedLookup query = null;
		if (encodedWord != null) {
			String[] keys = StringUtils.splitPlus(encodedWord);
			MatchType matchType = parseMatchType(uri);

			Uri dictUri = null;
			if (UriSection.parseSection(uri) == UriSection.DICT)
				/*
				 * the partial uri was pointing to a dictionary already, so we
				 * can do a direct lookup
				 */
				dictUri = normalizeDictUri(uri);

			if (dictUri == null)
				query = new TypedLookup(subjectCodeOf(uri), matchType, keys);
			else
				query = new TypedLookup(dictUri, matchType, keys);
		}
		return query;
	}

	/**
	 * Only a three-segment URI is read, with the keys in its last segment. Other counts give null,
	 * and keys that splitPlus returns as null throw IllegalArgumentException.
	 */
	public static TypedLookup parseWordUri(Uri uri) {
		TypedLookup descriptor = null;
		if (uri.getPathSegments().size() == 3) {
			String encodedKeysWithPlus = uri.getLastPathSegment();
			String[] keys = StringUtils.splitPlus(encodedKeysWithPlus);
			if (keys == null)
				throw new IllegalArgumentException("no keys in word uri: " + uri);
			MatchType matchType = parseMatchType(uri);
			descriptor = new TypedLookup(subjectCodeOf(uri), matchType, keys);
		}
		return descriptor;
	}

	/**
	 * The uri's type parameter as a match type; a missing or unknown name gives DEFAULT.
	 */
	private static MatchType parseMatchType(Uri uri) {
		MatchType matchType = null;
		String typeName = getQueryParam(uri, "type");
		if (typeName != null)
			try {
				// Locale.ROOT keeps the uppercased name independent of the device locale, so it
				// can match the enum constants.
				matchType = MatchType.valueOf(typeName.toUpperCase(Locale.ROOT));
			} catch (IllegalArgumentException e) {
				Log.w(TAG, "unknown match type: " + typeName);
			}
		if (matchType == null)
			matchType = MatchType.DEFAULT;
		return matchType;
	}

	public static WordListQuery parseWordListItem(Uri uri) {
		WordListDescriptor descriptor = parseWordListUri(uri);
		return descriptor == null ? null : new WordListQuery(descriptor);
	}

	/**
	 * A dictroidwordlist URI is parsed from its path. Any other scheme goes to
	 * WordListDescriptor.tryParse, and any exception it throws is reported and turned into null.
	 */
	public static WordListDescriptor parseWordListUri(Uri uri) {
		WordListDescriptor descriptor = null;
		if (uri != null)
			if ("dictroidwordlist".equals(uri.getScheme()))
				descriptor = parseWordListPath(uri);
			else
				try {
					descriptor = WordListDescriptor.tryParse(uri, -1);
				} catch (Exception e) {
					ErrorReporter.logErrorAndReport("malformedListUri", e,
							null, null);
				}
		return descriptor;
	}

	private static WordListDescriptor parseWordListPath(Uri uri) {
		WordListDescriptor listDescriptor;
		if (uri == null)
			listDescriptor = null;
		else {
			// Segments are <subject>/<fragment>[/<id>]. A static list needs all three, with the
			// last as its id, and a starred list needs exactly two, with its id from the tag
			// parameter. An unknown fragment, a wrong count or any other type is reported as
			// invalidWordListUri and gives null.
			LinkedList<String> segments = new LinkedList<String>(
					uri.getPathSegments());
			if (segments.size() < 2 || segments.size() > 3) {
				Log.e(TAG, "Invalid wordListUri: " + uri);
				listDescriptor = null;
			} else {
				com.lannora.dictroid.util.Language subject = com.lannora.dictroid.util.Language.fromCode(segments.get(0));
				FragmentType type = FragmentType.fromFragment(segments.get(1));
				if (type == null) {
					Map<String, String> params = Collections.singletonMap(
							"uri", String.valueOf(uri));
					ErrorReporter.logErrorAndReport("invalidWordListUri",
							null, params, null);
					listDescriptor = null;
				} else {
					String listId;
					if (FragmentType.STATIC == type) {
						if (segments.size() != 3) {
							Map<String, String> params = Collections
									.singletonMap("uri", String.valueOf(uri));
							ErrorReporter.logErrorAndReport("invalidWordListUri",
									null, params, null);
							return null;
						}
						listId = segments.getLast();
					} else if (FragmentType.STARRED == type) {
						if (segments.size() != 2) {
							Map<String, String> params = Collections
									.singletonMap("uri", String.valueOf(uri));
							ErrorReporter.logErrorAndReport("invalidWordListUri",
									null, params, null);
							return null;
						}
						listId = getQueryParam(uri, "tag");
					} else {
						Map<String, String> params = Collections
								.singletonMap("uri", String.valueOf(uri));
						ErrorReporter.logErrorAndReport("invalidWordListUri",
								null, params, null);
						return null;
					}

					listDescriptor = WordListDescriptor.create(subject, type,
							listId, -1);
				}
			}
		}
		return listDescriptor;
	}

	private static com.lannora.dictroid.util.Language subjectCodeOf(Uri uri) {
		return com.lannora.dictroid.util.Language.fromUri(uri);
	}

	/**
	 * LIB, an unknown section, or fewer than two path segments gives null.
	 */
	public static SubjectQuery parseUri(Uri uri) {
		SubjectQuery query = null;
		UriSection section = UriSection.parseSection(uri);
		if (section != null)
			switch (section) {
			case APP:
				query = parseSearchQuery(uri);
				break;
			case DICT:
				query = parseDictQuery(uri);
				break;
			case LIST:
				query = parseWordListItem(uri);
				break;
			case WORD:
				query = parseWordUri(uri);
				break;
			}
		return query;
	}

	/**
	 * When nothing is cut, stripQueryString returns the same String instance, so the identity
	 * check keeps the original Uri instead of parsing it again.
	 */
	public static Uri stripQuery(Uri uri) {
		String uriStr;
		if (uri == null)
			uri = null;
		else {
			uriStr = uri.toString();
			String strippedUri = stripQueryString(uriStr);
			if (strippedUri == null)
				uri = null;
			else if (uriStr != strippedUri)
				uri = Uri.parse(strippedUri);
		}
		return uri;
	}

	/**
	 * Cuts at whichever of the first '?' and first '#' comes earlier. Example:
	 * dictroid:/en/dict/main?word=a#x becomes dictroid:/en/dict/main.
	 */
	private static String stripQueryString(String uriStr) {
		int index = uriStr.indexOf("?");
		int slen = uriStr.length();
		if (index < 0)
			index = slen;

		int hashIndex = uriStr.indexOf("#");
		if (hashIndex >= 0 && hashIndex < index)
			index = hashIndex;

		return index < uriStr.length() ? uriStr.substring(0, index) : uriStr;
	}
}
