/*
 * Tells CombinedListAdapter, on each query, whether to show the header rows.
 */
package com.lannora.dictroid.util;

public interface HeaderCondition {

	public boolean isShown();

}
