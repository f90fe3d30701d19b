/*
 * Keeps a per-language store of starred dictionary entries and their tags in a SQLite file, and
 * tells registered observers when the stored set changes. Callers queue additions, removals and
 * timestamp touches in memory through the entry methods, and flushPending later writes all queued
 * changes in one transaction: deletes first, then inserts, then touches. Tag methods act on the
 * tables directly. Reads and writes all open the database through getReadableDb or getWritableDb,
 * which log failures and may move a corrupt file aside and retry. The chosen default tag id lives
 * both in a field and in preferences, and every entry inserted by a flush gets that tag.
 */
package com.lannora.dictroid.framework;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;

import com.lannora.dictroid.entry.EntryKey;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.DataSetObserverRegistry;
import com.lannora.dictroid.util.EmberPreferences;
import com.lannora.dictroid.util.ErrorReporter;
import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.ListTable;
import com.lannora.dictroid.util.FragmentType;
import com.lannora.dictroid.util.SqliteDbUtils;
import com.lannora.dictroid.util.StringUtils;
import com.lannora.dictroid.util.SupportCheck;
import com.lannora.dictroid.util.SyncFileOutputStream;
import com.lannora.dictroid.query.WordListDescriptor;
import com.lannora.hanping.app.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Observers registered through the base class are notified after a flush that deleted or inserted
 * rows, and after every setTags call.
 */
public class StarredDatabase extends DataSetObserverRegistry implements SupportCheck {
    
    /**
     * Shared by all instances and overwritten by each failed open in getReadableDb or
     * getWritableDb, so getLastError reports only the latest failure in the process.
     */
    private static Exception lastException;
    
    /**
     * The list table holds the entries, tags holds unique tag names, and tagging links them by
     * starred_id and tag_id with no foreign keys, so deleteEntry and deleteTag remove the tagging
     * rows themselves.
     */
    final private static String[] CREATE_STATEMENTS = {
            "create table if not exists list (_id integer primary key autoincrement, " +
                    "key1 text, key2 text, key3 text, value text, timestamp integer not null);",
            "create table if not exists tags (_id integer primary key autoincrement, " +
                    "tag text not null unique, timestamp integer not null);",
            "create table if not exists tagging (_id integer primary key autoincrement, " +
                    "starred_id integer not null, tag_id integer not null);",
            "CREATE TABLE info (_id INTEGER PRIMARY KEY, key TEXT NOT NULL, value TEXT);",
            "CREATE TABLE images (_id INTEGER PRIMARY KEY, data BLOB NOT NULL);" };
    
    /**
     * Static, so the cap of three recovery attempts covers every instance and both the readable
     * and the writable path in the process.
     */
    private static int corruptionRecoveryCount = 0;
    
    /**
     * Column order here is the field order of each line that exportList writes.
     */
    final private static String[] exportColumns = new String[] {
            "key1", "key2", "key3", "value" };
    
    // map to the list table
    final private Map<ContentValues, String> pendingInserts = new HashMap<ContentValues, String>();
    
    // map to the list table
    final private Set<Long> pendingDeletes = new HashSet<Long>();
    
    /**
     * Maps a stored row id to the time it was re-starred; flushPending writes these times to the
     * list rows.
     */
    final private Map<Long, Long> pendingTouches = new HashMap<Long, Long>();
    
    /**
     * A value of -1 means no default tag; any value of zero or more is added as a tag to every
     * entry inserted by flushPending.
     */
    private long defaultTagId = -1;
    
    private boolean closing = false;
    
    /**
     * Set only while flushPending writes, so hasPendingChanges reports false meanwhile and a
     * second flush started at that time returns without work.
     */
    private AtomicBoolean flushing = new AtomicBoolean(false);
    
    final private SQLiteOpenHelper helper;
    
    final Context context;
    
    final EmberPreferences prefs;
    
    final Language language;
    
    /**
     * Resolved once in the constructor, so a file moved in from an older location is the one the
     * helper opens and the one recovery backs up.
     */
    private final File dbFile;
    
    public StarredDatabase(Language subject, EmberPreferences prefs) {
        this.prefs = prefs;
        context = prefs.getContext();
        
        this.language = subject;
        // Must run before the helper is built, since resolveDbFile may rename a legacy file into
        // this path.
        dbFile = resolveDbFile(subject);
        
        Context _context = SqliteDbUtils.wrapForLegacyDb(context);
        
        // The helper receives this instance and schema version 1, and opens the file at the full
        // path through the wrapped context.
        helper = new StarredDbHelper(this, _context, dbFile.getPath(), null, 1);
        
        // Restores the saved default tag only if its row still exists; a missing row drops the
        // preference, so a stale id never tags new entries.
        long defaultTagId = prefs.getLong("defaultTagId", -1);
        if (defaultTagId >= 0) {
            SQLiteDatabase db = getReadableDb();
            if (db != null) {
                Cursor cursor = null;
                try {
                    cursor = db.query("tags", new String[] { "tag" }, "_id=?",
                            new String[] { String.valueOf(defaultTagId) }, null, null, null);
                    if (cursor != null) {
                        if (cursor.moveToNext()) {
                            // Going through the setter also writes the same id back to
                            // preferences.
                            setDefaultTagId(defaultTagId);
                        } else {
                            Log.i(LOG_TAG, "defaultTagId does not exist: " + defaultTagId);
                            // clear
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.remove("defaultTagId");
                            editor.commit();
                        }
                    }
                } catch (Exception e) {
                    ErrorReporter.logErrorWithDetails("starredDbDefaultTagError", e, null, context);
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }
    }
    
    /**
     * Runs at most once per install: the preference is set even when the update fails, so a failed
     * fix is logged and not retried. GLOB '  *' matches key3 values starting with two spaces, and
     * SUBSTR drops the first character; for example "  ma" (length 4) becomes SUBSTR from 2 for 3
     * characters, " ma".
     */
    final static void fixPinyinProblem(SQLiteDatabase db, final EmberPreferences prefs) {
        final String PINYIN_PROBLEM_HANDLED_PREF_KEY = "legacyStarredPinyinProblemAlreadyHandled";
        if (!prefs.getBoolean(PINYIN_PROBLEM_HANDLED_PREF_KEY, false)) {
            try {
                Log.d(LOG_TAG, "About to fix potential starred db pinyin problem...");
                db.execSQL("UPDATE list SET key3 = SUBSTR(key3, 2, LENGTH(key3) - 1) WHERE key3 GLOB '  *'");
                Log.d(LOG_TAG, "... finished potential fixing of starred db problem");
            } catch (Exception e) {
                // log and continue
                ErrorReporter.logErrorWithDetails("starredDbPinyinFixError", e, null, prefs.getContext());
            }
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(PINYIN_PROBLEM_HANDLED_PREF_KEY, true);
            editor.commit();
        }
    }
    
    public void close() {
        helper.close();
    }
    
    public Language getLanguage() {
        return language;
    }
    
    /**
     * Looks first for starred.db in the user directory, then for starred.db in the subject
     * directory, then for user.ses there; the first legacy file found is renamed to the user path.
     * The user path is returned in every case, even if no file exists.
     */
    private static File resolveDbFile(Language lang) {
        File result = new File(AppUtils.getUserDir(lang), "starred.db");
        if (!result.exists()) {
            // try to recover from older location
            File legacyFile = new File(AppUtils.getSubjectDir(lang), "starred.db");
            if (legacyFile.exists()) {
                ErrorReporter.logEvent("legacyStarredDbRestore",
                        Collections.singletonMap("file", legacyFile.getAbsolutePath()));
                legacyFile.renameTo(result);
            } else {
                // try to recover from even older location
                legacyFile = new File(AppUtils.getSubjectDir(lang), "user.ses");
                if (legacyFile.exists()) {
                    ErrorReporter.logEvent("legacyStarredDbRestore",
                            Collections.singletonMap("file", legacyFile.getAbsolutePath()));
                    legacyFile.renameTo(result);
                }
            }
        }
        return result;
    }
    
    /**
     * Opening a readable database through the helper is what creates a missing file, so this
     * builds a temporary instance only to force that, then closes it.
     */
    public static File ensureDbFile(Language lang, EmberPreferences prefs) {
        File dbFile = resolveDbFile(lang);
        if (!dbFile.exists()) {
            // force creation
            StarredDatabase starredDb = new StarredDatabase(lang, prefs);
            starredDb.getReadableDb();
            starredDb.close();
        }
        return dbFile;
    }
    
    @Override
    public boolean isSupported() {
        SQLiteDatabase db = getReadableDb();
        return db != null && !db.isDbLockedByOtherThreads();
    }
    
    /**
     * @param tagId
     * @return name of tag, or null if not found
     */
    public String getTagName(long tagId) {
        // Any query error is logged and ends in the same null result as a missing tag.
        SQLiteDatabase db = getReadableDb();
        if (db != null) {
            Cursor c = null;
            try {
                c = db.query("tags", new String[] { "tag" }, "_id=?",
                        new String[] { String.valueOf(tagId) }, null, null, null);
                if (c != null && c.moveToFirst()) {
                    return c.getString(0);
                }
            } catch (Exception e) {
                ErrorReporter.logErrorWithDetails("starredDbDefualtTagError", e, null, context);
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return null;
    }
    
    /**
     * @param tagName
     * @return id of tag, or -1 if not found
     */
    public long getTagId(String tagName) {
        if (tagName == null) {
            return -1;
        }
        SQLiteDatabase db = getReadableDb();
        if (db != null) {
            Cursor c = null;
            try {
                c = db.query("tags", new String[] { "_id" }, "tag=?", new String[] { tagName },
                        null, null, null);
                if (c != null && c.moveToFirst()) {
                    return c.getLong(0);
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return -1;
    }
    
    public long getDefaultTagId() {
        return defaultTagId;
    }
    
    /**
     * A negative id clears both the field and the preference; zero or more stores it. commit
     * writes the preference synchronously.
     */
    public void setDefaultTagId(long tagId) {
        defaultTagId = tagId;
        SharedPreferences.Editor editor = prefs.edit();
        if (tagId < 0) {
            Log.i(LOG_TAG, "Clearing default tag");
            editor.remove("defaultTagId");
        } else {
            Log.i(LOG_TAG, "Setting default tag to: " + tagId);
            editor.putLong("defaultTagId", tagId);
        }
        editor.commit();
    }
    
    /**
     * @param entryKey
     * @return row id if an entry exists that matches the search critera, or
     *         zero if the entry is queued to be added or -1 if entry not
     *         found
     */
    public long addEntry(EntryKey entryKey) {
        long result = -1;
        ContentValues contentValues = entryKey.toContentValues();
        // ContentValues keys compare by content, so a fresh key built from an equal EntryKey finds
        // the queued one.
        if (pendingInserts.containsKey(contentValues)) {
            result = 0;
        } else {
            SQLiteDatabase db = getReadableDb();
            if (db != null) {
                result = findEntryId(contentValues, db);
                if (pendingDeletes.contains(result)) {
                    result = -1;
                }
            }
        }
        return result;
    }
    
    /**
     * @param entryKey
     * @param value
     * @return row id if an entry exists that matches the search critera, or
     *         zero if the entry is queued to be added or -1 if it couldn't be
     *         added yet
     */
    public long addEntryWithValue(EntryKey entryKey, String value) {
        long result = -1;
        SQLiteDatabase db = getWritableDb();
        if (db != null) {
            // check if any entry already exists that matches the entry key
            ContentValues contentValues = entryKey.toContentValues();
            result = findEntryId(contentValues, db);
            // Starring again cancels a queued removal of the same row; removing -1 when nothing
            // matched has no effect, since removeEntry accepts only positive ids.
            pendingDeletes.remove(result);
            if (result >= 0) {
                // still want to set the timestamp...
                pendingTouches.put(result, System.currentTimeMillis());
            } else {
                // A second call with an equal key before a flush replaces the queued value, so at
                // most one row per key is inserted.
                pendingInserts.put(contentValues, value);
                result = 0;
            }
        }
        return result;
    }
    
    /**
     * Cancels addition of a pending entry, if it exists.  If the entry is not pending,
     * nothing will happen
     * @param key
     */
    public void cancelPendingEntry(EntryKey key) {
        // Matching works by content, as in addEntry, so any EntryKey equal to the queued one
        // removes it.
        ContentValues contentValues = key.toContentValues();
        pendingInserts.remove(contentValues);
    }
    
    /**
     * Zero, which addEntry and addEntryWithValue return for a queued insert, is rejected, so only
     * rows already stored can be queued for removal.
     */
    public void removeEntry(long starredId) {
        if (starredId <= 0) {
            throw new IllegalArgumentException("Passed an invalid starredId: " + starredId);
        }
        pendingDeletes.add(starredId);
        // A row queued for deletion must not also get its timestamp updated.
        pendingTouches.remove(starredId);
    }
    
    /**
     * Returns false while a flush is running, even if queues are non-empty, which is what the
     * second check in flushPending relies on.
     */
    public boolean hasPendingChanges() {
        return !flushing.get()
                && (!pendingInserts.isEmpty() || !pendingDeletes.isEmpty() || !pendingTouches
                        .isEmpty());
        
    }
    
    /**
     * The first check avoids opening the database when nothing is queued. The second check and the
     * flag change happen together under the lock, so of two callers racing here only one goes on
     * to write.
     */
    public void flushPending() {
        if (hasPendingChanges()) {
            SQLiteDatabase db = getWritableDb();
            if (db != null) {
                Log.i(LOG_TAG, "Flushing pending starred entries...");
                synchronized (flushing) {
                    if (!hasPendingChanges()) {
                        // check again in case we were flushed and the changes haven't completely DBd yet
                        return;
                    }
                    flushing.set(true);
                }
                try {
                    db.beginTransaction();
                    try {
                        
                        // Deletes run before inserts, so a removed row and a fresh insert of the
                        // same key both take effect.
                        int deleteCount = 0;
                        for (long starredId : pendingDeletes) {
                            // deleteEntry counts a removal only when the list row itself existed.
                            if (deleteEntry(starredId, db)) {
                                deleteCount++;
                            }
                        }
                        if (!pendingDeletes.isEmpty()) {
                            Log.i(LOG_TAG, "Num words removed: " + deleteCount);
                            notifyObservers();
                        }
                        pendingDeletes.clear();
                        
                        long currentTime = System.currentTimeMillis();
                        int insertCount = 0;
                        for (Map.Entry<ContentValues, String> entry : pendingInserts.entrySet()) {
                            // insertEntry receives a copy, so the map key is never changed while
                            // its entry set is being walked.
                            ContentValues values = new ContentValues(entry.getKey());
                            long starredId = insertEntry(values, entry.getValue(), currentTime, db);
                            // setTags opens its own transaction, which nests inside this one, and
                            // it also notifies observers for each inserted entry.
                            if (defaultTagId >= 0) {
                                setTags(starredId, Collections.singleton(defaultTagId));
                            }
                            insertCount++;
                        }
                        if (!pendingInserts.isEmpty()) {
                            Log.i(LOG_TAG, "Num words added: " + insertCount);
                            notifyObservers();
                        }
                        pendingInserts.clear();
                        
                        int touchCount = 0;
                        for (Map.Entry<Long, Long> entry : pendingTouches.entrySet()) {
                            // ListTable.updateTimestamp returns a count that is summed here only
                            // for the log line.
                            touchCount += ListTable.updateTimestamp(db, entry.getKey(),
                                    entry.getValue());
                        }
                        if (!pendingTouches.isEmpty()) {
                            Log.i(LOG_TAG, "Num words touched: " + touchCount);
                        }
                        pendingTouches.clear();
                        
                        // Only reached when every phase succeeded; any exception skips it, so
                        // endTransaction rolls the whole flush back, and the catch below logs the
                        // error without rethrowing it.
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                } catch (Exception e) {
                    ErrorReporter.logErrorWithDetails("starredDbFlushError", e, null, context);
                } finally {
                    // Cleared in finally so a failed flush cannot leave hasPendingChanges stuck at
                    // false.
                    flushing.set(false);
                    Log.i(LOG_TAG, "...finished flushing pending starred entries");
                }
            }
        }
    }
    
    public WordListDescriptor getDescription() {
        // Descriptor with a null key stands for the whole list, and its count is the full row
        // count from getCount, which is -1 if counting failed.
        return WordListDescriptor.create(language, FragmentType.STARRED, null, getCount());
    }
    
    /**
     * Returns an empty list when the database cannot be opened and null after a query error, so
     * callers must handle both. Unless skipAll is set, the whole-list descriptor comes first, then
     * one descriptor per tag in name order.
     */
    public List<WordListDescriptor> getTagList(boolean skipAll) {
        List<WordListDescriptor> result = new ArrayList<WordListDescriptor>();
        Cursor c = null;
        try {
            c = queryTags(-1);
            if (c == null) {
                Log.i(LOG_TAG, "queryTags cursor null");
                return result;
            }
            
            // add default
            if (!skipAll) {
                result.add(getDescription());
            }
            
            int idx_tag = c.getColumnIndex("tag");
            int idx_cnt = c.getColumnIndex("cnt");
            while (c.moveToNext()) {
                String tagName = c.getString(idx_tag);
                int tagCount = c.getInt(idx_cnt);
                result.add(WordListDescriptor.create(language, FragmentType.STARRED, tagName,
                        tagCount));
            }
            return result;
        } catch (SQLiteException e) {
            ErrorReporter.logErrorWithDetails("starredDbGetStarredListsError", e, null, context);
            return null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
    
    /**
     * Every mode returns _id, tag and cnt columns. A negative argument gives every tag with its
     * number of taggings, ordered by name. Zero gives every tag with cnt 1 for the default tag and
     * 0 for the others. A positive argument is matched against tagging.starred_id and gives every
     * tag with cnt 1 if that entry carries it; both of the latter order by newest tag timestamp
     * first.
     */
    public Cursor queryTags(long selectedTagId) {
        SQLiteDatabase db = getReadableDb();
        if (db != null) {
            if (selectedTagId < 0) {
                return db.rawQuery("select T._id as _id, T.tag as tag, count(I.tag_id) as cnt from "
                        + "tags T left outer join tagging I "
                        + "on T._id = I.tag_id group by T._id order by T.tag", null);
            } else if (selectedTagId == 0) {
                return db.rawQuery(
                        "select _id, tag, _id=? as cnt from tags " + "ORDER BY timestamp DESC",
                        new String[] { String.valueOf(defaultTagId) });
            } else {
                return db
                        .rawQuery(
                                "select T._id as _id, T.tag as tag, I.starred_id not null as cnt from "
                                        + "tags T left outer join tagging I "
                                        + "ON T._id = I.tag_id and I.starred_id=? "
                                        + "ORDER BY timestamp DESC",
                                new String[] { String.valueOf(selectedTagId) });
            }
        }
        return null;
    }
    
    /**
     * The grouped tag query yields one row per tag, so this is true only when at least one tag
     * exists, whatever the list table holds.
     */
    public boolean hasEntries() {
        boolean result = false;
        Cursor c = null;
        try {
            c = queryTags(-1);
            if (c == null) {
                return result;
            }
            result = c.getCount() > 0;
        } catch (SQLiteException e) {
            ErrorReporter.logErrorWithDetails("starredDbGetStarredListsError", e, null, context);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return result;
    }
    
    /**
     * Gives an empty array when the database cannot be opened and null after a query error.
     */
    public String[] getTagNames(boolean onlyOne) {
        Cursor c = null;
        try {
            c = queryTags(-1);
            if (c == null) {
                return StringUtils.EMPTY_STRINGS;
            } else {
                return readTagNames(c, onlyOne);
            }
        } catch (SQLiteException e) {
            ErrorReporter.logErrorWithDetails("starredDbGetStarredListsError", e, null, context);
            return null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
    
    /**
     * Returns -1 when the database cannot be opened or the query fails, which also shows up as the
     * count in getDescription.
     */
    public int getCount() {
        SQLiteDatabase db = getReadableDb();
        if (db != null) {
            Cursor c = null;
            try {
                c = db.query("list", new String[] { "count(_id)" }, null, null, null, null, null);
                if (c != null && c.moveToNext()) {
                    return c.getInt(0);
                }
            } catch (Exception e) {
                ErrorReporter.logErrorWithDetails("starredCountError", e, null, context);
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return -1;
    }
    
    /**
     * Creates a tag if it doesn't already exist
     * 
     * @param tagName
     * @return id of tag
     */
    public long createTag(String tagName) {
        SQLiteDatabase db = getWritableDb();
        if (db == null) {
            return -1;
        }
        Log.i(LOG_TAG, "Creating tag: " + tagName);
        long result = getTagId(tagName);
        if (result >= 0) {
            // tag already exists
            Log.i(LOG_TAG, "tag already exists: " + result);
        } else {
            // create new tag
            result = insertTag(tagName, db);
            Log.d(LOG_TAG, "...created new tag: " + result);
        }
        return result;
    }
    
    /**
     * A tag id with no row updates nothing and reports no error.
     */
    public void updateTagTimestamp(long tagId, long timestamp) {
        SQLiteDatabase db = getWritableDb();
        if (db != null) {
            ContentValues tagValues = new ContentValues();
            tagValues.put("timestamp", timestamp);
            db.update("tags", tagValues, "_id=?", new String[] { String.valueOf(tagId) });
        }
    }
    
    private static long insertTag(String tagName, SQLiteDatabase db) {
        ContentValues tagValues = new ContentValues();
        tagValues.put("tag", tagName);
        tagValues.put("timestamp", System.currentTimeMillis());
        // SQLiteDatabase.insert returns -1 on failure, for example when the unique constraint on
        // tag is hit.
        return db.insert("tags", "_id", tagValues);
    }
    
    /**
     * Taggings and the tag go in one transaction, so the list never holds links to a missing tag.
     * The default is cleared afterwards so new entries are not tagged with a removed id.
     */
    public void deleteTag(long tagId) {
        SQLiteDatabase db = getWritableDb();
        if (db == null) {
            return;
        }
        Log.i(LOG_TAG, "Deleting tag: " + tagId);
        db.beginTransaction();
        try {
            db.delete("tagging", "tag_id=?", new String[] { String.valueOf(tagId) });
            db.delete("tags", "_id=?", new String[] { String.valueOf(tagId) });
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        
        if (tagId == defaultTagId) {
            setDefaultTagId(-1);
        }
    }
    
    public void renameTag(long tagId, String name) {
        SQLiteDatabase db = getWritableDb();
        if (db == null) {
            return;
        }
        Log.i(LOG_TAG, "Renaming tag: " + tagId + " to: " + name);
        ContentValues tagValues = new ContentValues();
        tagValues.put("tag", name);
        
        db.update("tags", tagValues, "_id=?", new String[] { String.valueOf(tagId) });
    }
    
    /**
     * Reads by position rather than by moving forward, so the cursor's current position does not
     * matter. A blank name is replaced by "tag" plus its position, so a blank third row becomes
     * "tag2"; other names are trimmed, and also lowercased when onlyOne is set.
     */
    public static String[] readTagNames(Cursor cursor, boolean onlyOne) {
        if (cursor == null) {
            return StringUtils.EMPTY_STRINGS;
        }
        
        String[] result;
        
        int idx_tag = cursor.getColumnIndex("tag");
        
        result = new String[cursor.getCount()];
        for (int i = 0; i < result.length; i++) {
            cursor.moveToPosition(i);
            String tag = cursor.getString(idx_tag);
            if (StringUtils.isBlank(tag)) {
                tag = "tag" + i;
            } else {
                tag = tag.trim();
                if (onlyOne) {
                    tag = tag.toLowerCase();
                }
            }
            result[i] = tag;
        }
        
        return result;
    }
    
    /**
     * Replaces the whole tag set of one entry: old taggings are deleted first, so an empty set
     * removes every tag. The entry's timestamp is refreshed and observers are told, all inside one
     * transaction. The id check comes after opening the database, so with no database even an
     * invalid id returns silently.
     */
    public void setTags(long starredId, Set<Long> tagIds) {
        SQLiteDatabase db = getWritableDb();
        if (db != null) {
            if (starredId <= 0) {
                throw new IllegalArgumentException("Passed an invalid starredId: " + starredId);
            }
            db.beginTransaction();
            try {
                // delete old taggings
                db.delete("tagging", "starred_id=?", new String[] { String.valueOf(starredId) });
                
                // insert new taggings
                ContentValues values = new ContentValues();
                // One ContentValues is reused; each pass overwrites only tag_id, so every row
                // keeps the same starred_id.
                values.put("starred_id", starredId);
                for (long tagId : tagIds) {
                    values.put("tag_id", tagId);
                    db.insert("tagging", "_id", values);
                }
                updateEntryTimestamp(starredId, System.currentTimeMillis(), db);
                notifyObservers();
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }
    
    public void startExport(WordListDescriptor wordListDesc) {
        // The no-argument Handler binds to the calling thread's Looper, so this must be called
        // from a thread that has one, typically the UI thread.
        Handler handler = new Handler();
        Thread thread = new ExportUserListThread(this, "exportStarredList", wordListDesc, handler);
        thread.start();
    }
    
    /**
     * Writes the entries of the given starred list to a file, one line per entry,
     * with the columns separated by the delimiter.
     * 
     * @return false if the db or the cursor is not available
     */
    public boolean exportList(WordListDescriptor wordListDesc, File file, String delimiter)
            throws IOException {
        SQLiteDatabase db = getReadableDb();
        if (db == null) {
            return false;
        }
        
        if (FragmentType.STARRED != wordListDesc.type) {
            throw new IllegalArgumentException("Passed a non-starred desc type: "
                    + wordListDesc.type);
        }
        
        if (file.exists()) {
            file.delete();
        }
        
        Cursor cursor;
        // A keyed descriptor exports only entries tagged with that tag name and with a non-null
        // key1; a null key exports every row of the list table.
        if (wordListDesc.key != null) {
            StringBuilder sb = new StringBuilder();
            for (String col : exportColumns) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(col);
            }
            
            cursor = db.rawQuery("select " + sb + " from list F,tagging I,tags T"
                    + " where NOT key1 is NULL and T.tag=? and T._id=I.tag_id and F._id=I.starred_id",
                    new String[] { wordListDesc.key });
        } else {
            cursor = db.query("list", exportColumns, null, null, null, null, null);
        }
        
        if (cursor == null) {
            return false;
        }
        
        BufferedOutputStream fos = new BufferedOutputStream(new SyncFileOutputStream(file), 8192);
        Writer writer = new OutputStreamWriter(fos);
        
        try {
            StringBuilder lineSb = new StringBuilder();
            
            while (cursor.moveToNext()) {
                // read each column
                lineSb.setLength(0);
                // Blank columns add no text, and a delimiter is added only once the line holds
                // text, so with a comma delimiter the values "a", "", "c", "v" give "a,,c,v",
                // while blank columns at the start of a row add nothing at all.
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    if (lineSb.length() > 0) {
                        lineSb.append(delimiter);
                    }
                    String part = cursor.getString(i);
                    if (StringUtils.isBlank(part)) {
                        Log.d(LOG_TAG, "Column does not contain any data: " + i);
                    } else {
                        part = part.trim();
                        lineSb.append(part);
                    }
                }
                
                // write line
                writer.write(lineSb.toString());
                writer.write('\n');
            }
            writer.flush();
        } finally {
            cursor.close();
            // Closing the writer also closes the buffered and file streams beneath it; both closes
            // run even if writing fails.
            writer.close();
        }
        
        return true;
    }
    
    /**
     * @param values
     * @param db
     * @return -1 if key could not be found
     */
    private static long findEntryId(ContentValues values, SQLiteDatabase db) {
        if (db == null) {
            throw new NullPointerException("sqldb null");
        }
        Cursor cursor = null;
        String key1 = values.getAsString("key1");
        String key2 = values.getAsString("key2");
        String key3 = values.getAsString("key3");
        String where = "";
        List<String> args = new ArrayList<String>();
        if (key1 != null) {
            where += "key1=?";
            args.add(key1);
        }
        if (key2 != null) {
            if (!args.isEmpty()) {
                where += " AND ";
            }
            where += "key2=?";
            args.add(key2);
        }
        if (key3 != null) {
            if (!args.isEmpty()) {
                where += " AND ";
            }
            where += "key3=?";
            args.add(key3);
        }
        
        try {
            cursor = db.query("list", new String[] { "_id" }, where,
                    args.toArray(new String[] {}), null, null, null);
            if (cursor == null || !cursor.moveToFirst()) {
                return -1;
            }
            return cursor.getLong(0);
        } catch (Exception e) {
            ErrorReporter.logErrorWithDetails("starredDbQueryError", e, null, null);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return -1;
    }
    
    private static void updateEntryTimestamp(long starredId, long timestamp, SQLiteDatabase db) {
        ContentValues listValues = new ContentValues();
        listValues.put("timestamp", timestamp);
        db.update("list", listValues, "_id=?", new String[] { String.valueOf(starredId) });
    }
    
    /**
     * @param values
     * @param value
     * @return row id of the inserted entry
     */
    private static long insertEntry(ContentValues values, String value, long timestamp,
            SQLiteDatabase db) {
        // Copies again so the caller's values stay unchanged when value and timestamp are added.
        values = new ContentValues(values);
        values.put("value", value);
        values.put("timestamp", timestamp);
        return db.insert("list", "_id", values);
    }
    
    /**
     * Taggings are removed before the entry so no links to a missing row are left. The result
     * reflects only the list delete, so an id whose row was already gone counts as not removed.
     */
    private static boolean deleteEntry(long starredId, SQLiteDatabase db) {
        int tagCnt = db.delete("tagging", "starred_id=?", new String[] { String.valueOf(starredId) });
        Log.i(LOG_TAG, "Removed " + tagCnt + " taggings for starredId: " + starredId);
        tagCnt = db.delete("list", "_id=?", new String[] { String.valueOf(starredId) });
        Log.i(LOG_TAG, "Removed starredId: " + starredId);
        return tagCnt > 0;
    }
    
    /**
     * Creates the tables, records the subject language code in the info table and, above SDK level
     * 3, stores a language icon image and links it by id in info. It then adds indexes for key
     * lookups, newest-first ordering and tagging joins, and in pro builds asks two widget
     * providers to refresh.
     */
    static void createSchema(SQLiteDatabase db, Language subject, Context context) {
        SqliteDbUtils.executeStatements(CREATE_STATEMENTS, db, true, null);
        
        // set language info
        SqliteDbUtils.insertInfo("subjectCode", subject.getCode(), db);
        
        // icon
        if (AppUtils.getSdkLevel() > 3) {
            // English gets the English icon; every other language gets the Chinese one.
            int iconId = Language.EN.equals(subject) ? R.drawable.lang_en_96px
                    : R.drawable.lang_zh_96px;
            Bitmap iconImage = BitmapFactory.decodeResource(context.getResources(), iconId);
            long iconImageId = SqliteDbUtils.insertIcon(iconImage, db);
            // add link from starred db to icon
            SqliteDbUtils.insertInfo("iconImageId", String.valueOf(iconImageId), db);
        }
        
        db.execSQL("CREATE INDEX IF NOT EXISTS list_idx1 ON list (key1)");
        db.execSQL("CREATE INDEX IF NOT EXISTS list_idx2 ON list (key2)");
        db.execSQL("CREATE INDEX IF NOT EXISTS list_idx3 ON list (key3)");
        db.execSQL("CREATE INDEX IF NOT EXISTS list_idx4 ON list (timestamp DESC)");
        
        db.execSQL("CREATE INDEX IF NOT EXISTS tags_idx1 ON tags (timestamp DESC)");
        
        db.execSQL("CREATE INDEX IF NOT EXISTS tagging_idx2 ON tagging (starred_id)");
        db.execSQL("CREATE INDEX IF NOT EXISTS tagging_idx1 ON tagging (tag_id)");
        
        Log.i(LOG_TAG, "...finished creating starred entries db");
        
        if (AppUtils.isProBuild(context)) {
            // update widgets
            try {
                // The same intent is reused and only its target component changes between the two
                // broadcasts; a failure is logged as a warning and does not stop schema creation.
                Intent widgetUpdateIntent = new Intent();
                widgetUpdateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                widgetUpdateIntent.setComponent(new ComponentName(context.getPackageName(),
                        "com.lannora.dictroid.zh.pro.WidgetProvider1x1"));
                context.sendBroadcast(widgetUpdateIntent);
                widgetUpdateIntent.setComponent(new ComponentName(context.getPackageName(),
                        "com.lannora.dictroid.zh.pro.WidgetProvider2x1"));
                context.sendBroadcast(widgetUpdateIntent);
            } catch (Exception e) {
                Log.w(LOG_TAG, "Unable to update widgets with new starred db info");
            }
        }
        
    }
    
    /**
     * The OK button stays disabled until the text watcher, which also gets the suggestions,
     * enables it; on OK the entered text goes to the callback through TextSubmitClickListener.
     */
    static public void showEditDialog(int titleId, CharSequence origValue,
            CharSequence[] suggestions, Context context, TextInputCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(true);
        builder.setTitle(titleId);
        EditText input = new EditText(context);
        input.setText(origValue);
        builder.setView(input);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.ok, new TextSubmitClickListener(input, callback));
        // Buttons exist only once the dialog is shown, so show must come before getButton.
        final AlertDialog alertDialog = builder.show();
        final Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setEnabled(false);
        input.addTextChangedListener(new LowerCaseTextWatcher(input, positiveButton, suggestions));
        
        // show keyboard:
        new Handler().post(new ShowKeyboardRunnable(input, context));
    }
    
    public boolean isAvailable() {
        return getReadableDb() != null;
    }
    
    public static Exception getLastError() {
        return lastException;
    }
    
    /**
     * On a corrupt-file or disk I/O error, and only while fewer than three recoveries have run in
     * the process, the current file is moved aside by AppUtils.rotateBackup and the open is tried
     * once more. Every other failure, or a failed retry, returns null, with the exception kept for
     * getLastError.
     */
    private SQLiteDatabase getReadableDb() {
        SQLiteDatabase result = null;
        try {
            result = helper.getReadableDatabase();
        } catch (Exception e) {
            lastException = e;
            ErrorReporter.logErrorWithDetails("starredDbGetReadableDbError", e, null, context);
            if (corruptionRecoveryCount < 3
                    && (e instanceof SQLiteDatabaseCorruptException || e instanceof SQLiteDiskIOException)) {
                // corruption... try to fix by moving the old corrupt db aside...
                corruptionRecoveryCount++;
                try {
                    // A failed backup is only logged; the retry still runs, and may hit the same
                    // error.
                    AppUtils.rotateBackup(dbFile, true);
                } catch (Exception e2) {
                    ErrorReporter.logErrorWithDetails("starredDbRenameDbFileError", e2, null, context);
                }
                // ...and creating a new one
                try {
                    result = helper.getReadableDatabase();
                    ErrorReporter.logEvent("starredDbRecreated",
                            Collections.singletonMap("exception", e.getMessage()));
                } catch (Exception e2) {
                    lastException = e2;
                    ErrorReporter.logErrorWithDetails("starredDbGetReadableDbSecondTryError", e2, null, context);
                }
            }
        }
        return result;
    }
    
    /**
     * Same recovery as getReadableDb, sharing its counter, so three recoveries through either path
     * stop further attempts in both.
     */
    private SQLiteDatabase getWritableDb() {
        SQLiteDatabase result = null;
        try {
            result = helper.getWritableDatabase();
        } catch (Exception e) {
            lastException = e;
            ErrorReporter.logErrorWithDetails("starredDbGetWritableDbError", e, null, context);
            if (corruptionRecoveryCount < 3
                    && (e instanceof SQLiteDatabaseCorruptException || e instanceof SQLiteDiskIOException)) {
                // corruption... try to fix by moving the old corrupt db aside...
                corruptionRecoveryCount++;
                try {
                    AppUtils.rotateBackup(dbFile, true);
                } catch (Exception e2) {
                    ErrorReporter.logErrorWithDetails("starredDbRenameDbFileError", e2, null, context);
                }
                // ...and creating a new one
                try {
                    result = helper.getWritableDatabase();
                    ErrorReporter.logEvent("starredDbRecreated",
                            Collections.singletonMap("exception", e.getMessage()));
                } catch (Exception e2) {
                    lastException = e2;
                    ErrorReporter.logErrorWithDetails("starredDbGetWritableDbSecondTryError", e2, null, context);
                }
            }
        }
        return result;
    }
    
    @Override
    public void notifyObservers() {
        closing = true;
        super.notifyObservers();
    }
    
    static final String LOG_TAG = StarredDatabase.class.getSimpleName();
}
