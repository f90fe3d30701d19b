package com.lannora.dictroid.query;

import android.net.Uri;

import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.Language;

import java.util.Arrays;

/**
 * A lookup of one or more keys with a match type, bound to a subject and optionally to a
 * dictionary uri.
 */
public class TypedLookup extends SubjectQuery {

	@Override
	public Language subjectCode() {
		return subjectCode;
	}
	
	/**
	 * Lookup query to initiate a search with a specific {@link MatchType}.
	 * 
	 * @param subjectCode subject code to lookup keys in
	 * @param type match type
	 * @param keys keys to perform search on
	 */
	public TypedLookup(Language subjectCode, MatchType type,
			String ...keys) {
		super();
		// Keys must be non-empty as an array, but individual keys may be null. uri stays null in
		// this form.
		if (subjectCode == null) throw new NullPointerException("subjectCode null");
		if (type == null) throw new NullPointerException("type is null");
		if (keys == null) throw new NullPointerException("keys is null");
		if (keys.length == 0) throw new IllegalArgumentException("keys is empty");
		this.subjectCode = subjectCode;
		this.uri = null;
		this.type = type;
		this.keys = keys;
	}

	/**
	 * Lookup query to initiate a search with a specific {@link MatchType}.
	 * 
	 * @param dictUri dictionary to lookup keys in
	 * @param type match type
	 * @param keys keys to perform search on
	 */
	public TypedLookup(Uri dictUri, MatchType type,
			String ...keys) {
		super();
		if (dictUri == null) throw new NullPointerException("dictUri null");
		// The subject comes from the uri, and a uri without a readable subject is rejected.
		final Language subjectCode = Language.fromUri(dictUri);
		if (subjectCode == null) throw new IllegalArgumentException("Unable to read subject code from uri: " + dictUri);
		if (type == null) throw new NullPointerException("type is null");
		if (keys == null) throw new NullPointerException("keys is null");
		if (keys.length == 0) throw new IllegalArgumentException("keys is empty");
		this.subjectCode = subjectCode;
		this.uri = dictUri;
		this.type = type;
		this.keys = keys;
	}


	@Override
	public int hashCode() {
		// Folds the non-null keys, the type and the uri with multiplier 37 over the base 17.
		// subjectCode is left out, which still agrees with equals. Null keys are skipped, so
		// [null,"a"] and ["a"] hash alike.
		int hashCode = super.hashCode();
		for (String key : keys) {
			if (key != null) hashCode = (hashCode * 37) + key.hashCode();
		}
		if (type != null) hashCode = (hashCode * 37) + type.hashCode();
		if (uri != null) hashCode = (hashCode * 37) + uri.hashCode();
		return hashCode;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) return true;
		if (!(o instanceof TypedLookup)) return false;
		TypedLookup other = (TypedLookup) o;
		// Keys are compared position by position. The same keys with and without a uri are not
		// equal.
		if (!AppUtils.equalsSafe(subjectCode, other.subjectCode)) return false;
		if (!AppUtils.equalsSafe(type, other.type)) return false;
		if (!AppUtils.equalsSafe(uri, other.uri)) return false;
		if (keys.length != other.keys.length) return false;
		for (int i = 0; i < keys.length; i++) {
			if (!AppUtils.equalsSafe(keys[i], other.keys[i])) return false;
		}
		return true;
	}

	@Override
	public String toString() {
		String str = getClass().getSimpleName();
		str += ":" + Arrays.toString(keys);
		str += ":" + subjectCode;
		if (type != null) str += ":" + type;
		if (uri != null) str += ":" + uri;
		return str;
	}

	final public MatchType type;
	final public String[] keys;
	final public Uri uri;
	final private Language subjectCode;
	
}
