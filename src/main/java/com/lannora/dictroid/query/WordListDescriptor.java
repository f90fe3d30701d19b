/*
 * Identifies a word list by a uri whose third path segment names its FragmentType and whose
 * optional fourth segment is a key. create builds the uri from a subject code, and parse reads one
 * back from a uri. Equality, hash and ordering all use the uri alone, so position plays no part in
 * them.
 */
package com.lannora.dictroid.query;

import android.net.Uri;

import com.lannora.dictroid.util.ErrorReporter;
import com.lannora.dictroid.util.FragmentType;
import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.StringUtils;
import com.lannora.dictroid.util.UriParser;

import java.util.List;

public class WordListDescriptor implements Comparable {
	
	
	/**
	 * Casts its argument, so comparing with a non-WordListDescriptor throws ClassCastException.
	 */
	@Override
	public int compareTo(Object other) {
		return compareWith((WordListDescriptor) other);
	}

	private WordListDescriptor(Uri uri, String key, FragmentType type, int i) {
		super();
		this.uri = uri;
		this.key = key;
		this.type = type;
		this.position = i;
	}
	
	/**
	 * Returns null rather than throwing when the subject code or type is null, or when a STATIC
	 * list has a blank key; other types with a blank key get a null key.
	 */
	public static WordListDescriptor create(Language subjectCode, FragmentType type, String key, int i) {
		if (subjectCode == null || type == null) return null;
		if (StringUtils.isBlank(key)) {
			if (FragmentType.STATIC == type) {
				return null;
			}
			key = null;
		} else {
			// Keys are lowercased here and in parse, so "Foo" and "foo" map to the same uri.
			key = key.toLowerCase();
		}
		Uri uri = subjectCode.getSubject().getWordListUri(type, key);
		return new WordListDescriptor(uri, key, type, i);
	}



	/**
	 * Any exception from parse is reported and turned into a null result.
	 */
	public static WordListDescriptor tryParse(Uri uri, int i) {
		try {
			return parse(uri, i);
		} catch (Exception ex) {
			ErrorReporter.logErrorAndReport("listUriError", ex, null, null);
			return null;
		}
	}
	
	public static WordListDescriptor parse(Uri uri, int i) {
		if (uri == null) throw new NullPointerException("uri null");
		List<String> segments = uri.getPathSegments();
		int count = segments.size();
		// For example, a path with exactly three segments gives a null key, which is rejected only
		// for STATIC lists; any segments beyond the fourth are ignored.
		if (count < 3) throw new IllegalArgumentException("invalid wordList uri: " + uri);
		// The query string is stripped before the uri is stored, so uris that differ only in their
		// query yield equal descriptors.
		uri = UriParser.stripQuery(uri);
		FragmentType type = FragmentType.fromFragment(segments.get(2));
		if (type == null) {
			throw new IllegalArgumentException(
					"could not read type from wordList uri: " + uri);
		}
		final String key = (count == 3) ?
			null : 
			segments.get(3).toLowerCase();
		if (key == null && type == FragmentType.STATIC) {
			throw new IllegalArgumentException("missing id from static wordList uri: "
					+ uri);
		}
		return new WordListDescriptor(uri, Uri.decode(key), type, i);
	}

	/**
	 * Consistent with equals, since both use only the uri.
	 */
	@Override
	public int hashCode() {
		return uri.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) return true;
		if (!(o instanceof WordListDescriptor)) return false;
		WordListDescriptor other = (WordListDescriptor) o;
		return uri.equals(other.uri);
	}

	@Override
	public String toString() {
		return String.valueOf(uri);
	}
	
	
	public int compareWith(WordListDescriptor other) {
		return this.uri.compareTo(other.uri);
	}
	
	public final Uri uri;
	public final FragmentType type;
	public final int position;
	public final String key;

}
