package com.lannora.dictroid.plugin.zhs;

import android.database.Cursor;
import android.database.MatrixCursor;

/**
 * Static constants defining the columns of a query response.
 */
public interface QueryColumns {

    /**
     * readEntry reads these by position, so the order id, key1, key2, key3, description must hold.
     */
    public static final String[] columns = {
            "_id", "key1", "key2", "key3", "description"};

    public static final Cursor emptyCursor = new MatrixCursor(columns);

}
