/*
 * Turns a file URL into a ContainerSpec. The file is opened as a read-only SQLite database and its
 * spec type is read; the plugin class for that type is then loaded and constructed with the
 * database and the app facade. Non-file URLs, unparseable URIs, missing files and a constructor
 * that throws all give null, while a missing spec type or plugin class raises ContainerException.
 * The database is closed on every path once the attempt finishes, including after a successful
 * construction.
 */
package com.lannora.dictroid.manager;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.lannora.dictroid.framework.AppFacade;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.DictionaryInfo;
import com.lannora.dictroid.util.ErrorReporter;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collections;

/**
 * An attempt to coordinate the loading of the various pieces needed for a
 * {@link ContainerSpec}.
 *
 */
class ContainerLoader {

    private static final String TAG = ContainerLoader.class.getSimpleName();

    /**
     * Throwing here also stops instantiation through reflection.
     */
    private ContainerLoader() {
        throw new IllegalStateException("not to be instantiated");
    }

    public static ContainerSpec load(URL dataUrl, AppFacade facade)
            throws ContainerException {
        ContainerSpec recordParser = null;
        if (!"file".equals(dataUrl.getProtocol())) {
            // only file URLs are loaded
        } else {
            File dataFile;
            try {
                dataFile = new File(dataUrl.toURI());
            } catch (URISyntaxException e) {
                // A URI that cannot be parsed is treated like a missing dictionary and gives null
                // rather than an exception.
                return recordParser;
            }
            if (!dataFile.exists()) {
                return recordParser;
            }
            Log.i(TAG, "Attempting to read sqlite db at url: " + dataUrl);
            SQLiteDatabase db = openDatabase(dataFile);
            try {
                String specType = DictionaryInfo.getSpecType(db);
                if (specType == null) {
                    throw new ContainerException("Spec type not available: " +
                            db.getPath());
                }
                Class dictClass = findContainerClass(specType,
                        AppUtils.isProBuild(facade.getAppConfig().appContext));
                if (dictClass == null) {
                    throw new ContainerException(
                            "Dict class not available for spec type: " +
                                    specType);
                }
                try {
                    // Plugin classes need a public constructor taking exactly (SQLiteDatabase,
                    // AppFacade); any other shape fails here and is reported, leaving the result
                    // null.
                    recordParser = (ContainerSpec) dictClass
                            .getConstructor(SQLiteDatabase.class,
                                    AppFacade.class).newInstance(db, facade);
                } catch (Throwable t) {
                    ErrorReporter.logErrorAndReport("dictInstantiationError", t,
                            Collections.singletonMap("dictContainerCls",
                                    String.valueOf(dictClass)), null);
                }
            } finally {
                // db is closed even after a successful construction, so a spec that keeps the
                // handle it was given will find it closed.
                if (db != null && db.isOpen()) {
                    try {
                        db.close();
                    } catch (Exception e) {
                        Log.e(TAG, "Error closing db: " + db, e);
                    }
                }
            }
        }
        return recordParser;
    }

    public static SQLiteDatabase openDatabase(File dbFile)
            throws ContainerException {
        if (dbFile == null) {
            throw new NullPointerException("dbFile is null");
        }
        SQLiteDatabase db = null;
        // A missing file returns null instead of throwing, so callers must check the result.
        if (dbFile.exists()) {
            try {
                db =
                        SQLiteDatabase.openDatabase(dbFile.getPath(), null,
                                SQLiteDatabase.OPEN_READONLY);
            } catch (RuntimeException e) {
                throw new ContainerException(e);
            }
        }
        return db;
    }

    /**
     * Returns null when the class is missing or is not a ContainerSpec; only pro builds log or
     * report that case.
     */
    private static Class findContainerClass(String specType,
                                            boolean isProBuild) {
        // The plugin class name comes from the lower-cased spec type, e.g. "Foo" gives
        // com.lannora.dictroid.plugin.foo.DictContainerImpl.
        String clsName = "com.lannora.dictroid.plugin." +
                specType.toLowerCase() + ".DictContainerImpl";
        Class dictContainerCls = null;
        try {
            try {
                dictContainerCls =
                        Class.forName(clsName).asSubclass(ContainerSpec.class);
            } catch (Exception e) {
                if (isProBuild) {
                    ErrorReporter.logErrorWithDetails("specTypeNotSupported", e,
                            Collections.singletonMap("specType", specType),
                            null);
                }
            }
        } catch (Throwable t) {
            if (isProBuild) {
                ErrorReporter.logErrorAndReport("dictContainerInstantiationError",
                        t, Collections.singletonMap("dictContainerCls", clsName),
                        null);
            }
        }
        return dictContainerCls;
    }

}
