package com.lannora.dictroid.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map capped at maxEntries; with accessOrder true the least recently accessed entry is evicted,
 * otherwise the oldest inserted.
 */
class LruCache extends LinkedHashMap {
	private final int maxEntries;

	LruCache(int initialCapacity, float loadFactor, boolean accessOrder, int maxEntries) {
		super(initialCapacity, loadFactor, accessOrder);
		this.maxEntries = maxEntries;
	}

	/**
	 * Returns <tt>true</tt> if this <code>LinkedHashMap</code> has more entries
	 * than the maximum specified when it was created.
	 * 
	 * <p>
	 * This method <em>does not</em> modify the underlying <code>Map</code>; it
	 * relies on the implementation of <code>LinkedHashMap</code> to do that,
	 * but that behavior is documented in the class specification.
	 * 
	 * @param eldest
	 *            The <code>Entry</code> in question; this implementation
	 *            ignores this parameter except to determine the number of
	 *            mappings in the <code>Map</code>.
	 * @return <tt>true</tt> if the <i>eldest</i> entry should be removed from
	 *         the <code>Map</code>; <tt>false</tt> if it should be retained.
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public boolean removeEldestEntry(Map.Entry eldest) {
		// Checked after each insert, so maxEntries 0 keeps the map empty.
		return size() > maxEntries;
	}
}
