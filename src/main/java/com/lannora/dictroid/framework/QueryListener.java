/*
 * Callbacks from query execution: shouldStart decides whether StartNotifier requests the first
 * results, and onQueryFailed receives execution errors.
 */
package com.lannora.dictroid.framework;

import com.lannora.dictroid.queryplan.QueryProvider;
import com.lannora.dictroid.query.SubjectQuery;
import com.lannora.dictroid.results.ResultSource;

public interface QueryListener {

    boolean shouldStart(SubjectQuery query, QueryProvider lang, ResultSource result);

    void onQueryFailed(SubjectQuery query, ResultSource result, Exception error);

}
