/*
 * Collects static helpers around dictionary containers. They read a container's URI or data file
 * from its DictionaryInfo, build the redirect intent that streams entries from a search result,
 * and render a lookup string as a SQL comparison. The URI and file helpers return null for a null
 * container, missing data or a failed conversion instead of throwing.
 */
package com.lannora.dictroid.manager;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.lannora.dictroid.audio.MatchMode;
import com.lannora.dictroid.entry.ChainedEntry;
import com.lannora.dictroid.entry.Entry;
import com.lannora.dictroid.framework.AppController;
import com.lannora.dictroid.results.ResultSource;
import com.lannora.dictroid.util.ErrorReporter;
import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.SubjectUriBuilder;

import java.io.File;
import java.net.URL;
import java.util.Collections;

public class DictUtils {

    /**
     * Set by buildIntent to the most recent result, which keeps that result reachable through this
     * static field.
     */
    public static ResultSource currentDict = null;
    
    public static Uri getUri(DictContainer container) {
        return (container == null ? null : container.getSpec().getDatabaseHelper().dictUri);
    }

    /**
     * @param dictUri
     * @return the language associated with the specified URI
     */
    public static Language parseLanguage(Uri dictUri) {
        return Language.fromUri(dictUri);
    }

    /**
     * @param result
     * @param index
     * @return the intent to stream entries from the specified result
     */
    public static Intent buildIntent(ResultSource result,
                                     int index, Context context) {
        currentDict = result;
        // The stream URI encodes this integer reference and the entry index rather than the result
        // object itself.
        int resultRef = AppController.storeWeakRef(result);
        Uri streamUri = SubjectUriBuilder.getStreamUri(resultRef, index, context);
        return SubjectUriBuilder.createRedirectIntent(streamUri, context);
    }

    /**
     * @param container
     * @return the data file associated with this container's dictionary, or
     *         <code>null</code> if not available
     */
    public static File getDataFile(DictContainer container) {
        File dataFile = null;
        if (container != null) {
            URL dataUrl = container.getSpec().getDatabaseHelper().dbUrl;
            if (dataUrl != null) {
                try {
                    // Any failure here, such as a URL that is not a valid file URI, is logged with
                    // the URL, and the method returns null.
                    dataFile = new File(dataUrl.toURI());
                } catch (Exception e) {
                    ErrorReporter.logErrorWithDetails("dataUrlError", e,
                            Collections.singletonMap("dataUrl",
                                    String.valueOf(dataUrl)), null);

                }
            }
        }
        return dataFile;
    }

    /**
     * @param query
     * @return the SQL statement represented by this query
     */
    public static String toSqlClause(String query) {
        String sqlQuery;
        if (query == null) {
            // The leading space lets the clause be appended straight after a column name; for
            // example, O'Neil becomes = 'O''Neil', where doubling the quote keeps it inside the
            // SQL literal.
            sqlQuery = " IS NULL";
        } else if (MatchMode.isGlob(query)) {
            sqlQuery = " GLOB '" + MatchMode.toGlob(query).replaceAll("'", "''") + "'";
        } else {
            sqlQuery = " = '" + query.replaceAll("'", "''") + "'";
        }
        return sqlQuery;
    }

    public static Uri getUriFromResult(Entry entry) {
        // Only a ChainedEntry knows its dictionary, so null or any other entry type gives a null
        // URI.
        Uri dictUri =
                (entry == null || !(entry instanceof ChainedEntry) ? null
                        : ((ChainedEntry) entry).getDictionary().getSpec()
                                .getDatabaseHelper().dictUri);
        return dictUri;
    }

}
