/*
 * Base for fetchable statements, each carrying a Priority and an optional uri that StatementList
 * reads to set hasUri.
 */
package com.lannora.dictroid.query;

import android.net.Uri;

import com.lannora.dictroid.util.Pair2;
import com.lannora.dictroid.util.Readiness;

abstract public class Statement {

    public Statement(Priority priority) {
        this.priority = priority;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ": " + priority.toString();
    }

    abstract public Pair2 fetch(int count, Readiness readiness);

    /**
     * A shared empty argument array for queries that have no bind arguments.
     */
    public static final String[] NO_ARGS = new String[0];
    public Uri uri;
    public Priority priority;
}
