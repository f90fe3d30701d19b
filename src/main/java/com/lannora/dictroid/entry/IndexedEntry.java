/*
 * Marker interface that adds no methods to Entry.
 */
package com.lannora.dictroid.entry;

public interface IndexedEntry extends Entry {
}
