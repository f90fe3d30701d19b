package com.lannora.dictroid.query;

/**
 * Specifies how to interpret search terms in a {@link TypedLookup}.
 */
public enum MatchType {
	/**
	 * These constants inherit identity hash codes, so TypedLookup hashes can differ between runs.
	 */
	DEFAULT,
	INVERSE_PREFIX,
	INVERSE_PREFIX_DEEP,

}
