package com.lannora.dictroid.plugin.zhs;

/**
 * Sorting modes
 */
enum SortMode {
    /** Exact match first, then by frequency */
    EXACT_THEN_FREQ,
    /**
     * By frequency only, without putting exact matches first.
     */
    FREQ,
    NONE;
}
