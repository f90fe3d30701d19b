package com.lannora.dictroid.manager;

import android.database.Cursor;

import com.lannora.dictroid.entry.Entry;

/**
 * Converts from a SQLite row cursor into an object.
 * 
 * 
 */
public interface RowParser {

	/**
	 * Parses a cursor row into an entry instance.
	 * 
	 * @param cursor
	 * @return an entry containing the values from the current row
	 */
	Entry parseRow(Cursor cursor);
	
}
