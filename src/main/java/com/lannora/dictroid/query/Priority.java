package com.lannora.dictroid.query;

/**
 * The priority of a {@link Statement} within a {@link StatementList}.
 */
public enum Priority {
	PRIMARY, SECONDARY, TERTIARY;

    /**
     * Ordinal order, so PRIMARY.isHigherThan(SECONDARY) is true.
     */
    public boolean isHigherThan(Priority priority) {
        return compareTo(priority) < 0;
    }
}
