/*
 * Builds on disk a seven-entry SQLite dictionary with three tables: info (key/value rows), entries
 * (one row per ENTRIES item) and description_index (one row per English sense). install writes the
 * indexed form at the app's CC-CEDICT path. writeRaw writes the same tables without the four
 * indexes. zipRaw wraps a raw copy in a zip. Every writer goes through write, which deletes any
 * earlier file first, so each call starts from an empty database. alter then applies a test's
 * extra SQL to any of these files.
 */
package com.lannora.dictroid.host;

import android.database.sqlite.SQLiteDatabase;

import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.Language;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A small Chinese-English dictionary in the app's .dsd format (an SQLite database with info,
 * entries and description_index), for the start and the tests.
 */
public final class TestDictionary {

    /** id, traditional, simplified, pinyin, definitions, priority. */
    public static final Object[][] ENTRIES = {
            {1, "你好", "你好", "ni3 hao3", "/hello/hi/", 100},
            {2, "中國", "中国", "zhong1 guo2", "/China/", 90},
            {3, "好", "好", "hao3", "/good/well/", 80},
            {4, "你", "你", "ni3", "/you/", 70},
            {5, "中文", "中文", "zhong1 wen2", "/Chinese language/", 60},
            {6, "學生", "学生", "xue2 sheng5", "/student/", 50},
            {7, "國家", "国家", "guo2 jia1", "/country/nation/", 40},
    };

    /**
     * Only static helpers; never instantiated.
     */
    private TestDictionary() {
    }

    /** Writes the dictionary where the app looks for CC-CEDICT: dictroid/zh/dicts/cccedict.dsd. */
    public static File install() {
        // Parent directories are made before the database is created inside them; a false result
        // from mkdirs, as when they already exist, is ignored.
        File file = AppUtils.getDictFile(Language.ZH, "cccedict");
        file.getParentFile().mkdirs();
        write(file, true);
        return file;
    }

    /** Writes the database as a download carries it: named *_raw, without indexes. */
    public static File writeRaw(File file) {
        write(file, false);
        return file;
    }

    /** Zips a raw database as the catalogue's download, the database its only entry. */
    public static File zipRaw(File zip) throws IOException {
        // The raw file is written beside the zip as cccedict_raw.db, and that name becomes the
        // zip's single entry name.
        File raw = writeRaw(new File(zip.getParentFile(), "cccedict_raw.db"));
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
             InputStream in = new FileInputStream(raw)) {
            out.putNextEntry(new ZipEntry(raw.getName()));
            // Both streams are closed by the try block before the delete below, so the zip is
            // complete and the raw file is no longer open.
            in.transferTo(out);
            out.closeEntry();
        }
        // The delete's result is ignored; only the zip is left for the caller.
        raw.delete();
        return zip;
    }

    /** Runs SQL on a written dictionary, for a test's own rows, index tables or info values. */
    public static void alter(File file, String... statements) {
        // Opened read-write, not created, so the file must already exist. Statements run one by
        // one outside a transaction, so a failing statement leaves the earlier ones applied; the
        // database is closed either way.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null,
                SQLiteDatabase.OPEN_READWRITE);
        try {
            for (String sql : statements) db.execSQL(sql);
        } finally {
            db.close();
        }
    }

    private static void write(File file, boolean indexed) {
        // Deleting first keeps an existing database from being reopened, where the CREATE TABLE
        // statements below would fail on tables already present.
        file.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        try {
            db.execSQL("CREATE TABLE info(_id INTEGER PRIMARY KEY, key TEXT, value TEXT)");
            String[][] info = {{"versionCode", "1"}, {"versionName", "1.0"},
                    {"specType", "zhs"}, {"uri", "dictroid:/zh/dict/cccedict"},
                    {"name", "CC-CEDICT"}, {"description", "Chinese-English test dictionary"}};
            for (String[] row : info) {
                db.execSQL("INSERT INTO info(key, value) VALUES (?, ?)", row);
            }
            db.execSQL("CREATE TABLE entries(_id INTEGER PRIMARY KEY, key1 TEXT, key2 TEXT,"
                    + " key3 TEXT, description TEXT, priority INTEGER)");
            db.execSQL("CREATE TABLE description_index(entry_id INTEGER NOT NULL,"
                    + " item TEXT NOT NULL, sub_item TEXT)");
            for (Object[] e : ENTRIES) {
                // Pinyin is padded with a space on each side, e.g. "ni3 hao3" becomes " ni3 hao3
                // ", so every syllable, first and last included, is bounded by spaces; the same
                // padded text goes into key3 and each sense's sub_item.
                String pinyin = " " + e[3] + " ";
                db.execSQL("INSERT INTO entries VALUES (?, ?, ?, ?, ?, ?)",
                        new Object[] {e[0], e[1], e[2], pinyin, e[4], e[5]});
                // Splitting "/hello/hi/" gives "", "hello", "hi" (Java drops trailing empties but
                // keeps the leading one), so the empty check skips the first. Senses are
                // lowercased: "/Chinese language/" becomes one row "chinese language".
                for (String sense : ((String) e[4]).split("/")) {
                    if (sense.isEmpty()) continue;
                    db.execSQL("INSERT INTO description_index VALUES (?, ?, ?)",
                            new Object[] {e[0], sense.toLowerCase(), pinyin});
                }
            }
            // Only install asks for these; a raw file lacks all four, which
            // DictConfiguratorImplTest expects the configurator to add under these exact names.
            if (indexed) {
                db.execSQL("CREATE INDEX entries_idx1 ON entries(key1)");
                db.execSQL("CREATE INDEX entries_idx2 ON entries(key2)");
                db.execSQL("CREATE INDEX entries_idx3 ON entries(key3)");
                db.execSQL("CREATE INDEX description_index_idx1 ON description_index(item)");
            }
        } finally {
            db.close();
        }
    }
}
