/*
 * Writes a raw database, has ConfiguratorLoader pick a configurator by its spec type ("zhs" from
 * TestDictionary's info), and runs validate twice. The first call gets a check that answers true,
 * and the second a check that answers false. specType and indexes each open the file read-only and
 * close it in a finally block.
 */
package com.lannora.dictroid.plugin.zhs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lannora.dictroid.host.AndroidHost;
import com.lannora.dictroid.host.TestDictionary;
import com.lannora.dictroid.manager.ConfiguratorLoader;
import com.lannora.dictroid.manager.ContainerValidator;
import com.lannora.dictroid.util.DictionaryInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DictConfiguratorImplTest {

    @Test
    public void downloadedRawDatabaseGetsItsIndexesUnlessCancelled() throws Exception {
        AndroidHost host = new AndroidHost();
        File raw = TestDictionary.writeRaw(new File(host.app().getCacheDir(), "cccedict_raw.db"));
        // as the download installer does: the configurator named by the database's spec type
        ContainerValidator configurator = ConfiguratorLoader.createConfigurator(specType(raw));
        assertTrue(configurator instanceof DictConfiguratorImpl);

        // With the check answering true, validate returns false and no index is made. With it
        // answering false, validate returns true and all four indexes exist.
        assertFalse(configurator.validate(raw.toURI().toURL(), () -> true));
        assertEquals(List.of(), indexes(raw));
        assertTrue(configurator.validate(raw.toURI().toURL(), () -> false));
        assertEquals(List.of("description_index_idx1", "entries_idx1", "entries_idx2",
                "entries_idx3"), indexes(raw));
    }

    private static String specType(File db) {
        // Read-only, since only the info table is read.
        SQLiteDatabase raw = SQLiteDatabase.openDatabase(db.getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        try {
            return DictionaryInfo.getSpecType(raw);
        } finally {
            raw.close();
        }
    }

    private static List<String> indexes(File file) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        List<String> names = new ArrayList<>();
        // Automatic indexes that SQLite makes for constraints have a null sql, so only created
        // indexes are listed. Sorting by name makes the order fixed, e.g. description_index_idx1
        // before entries_idx1.
        try (Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='index'"
                + " AND sql IS NOT NULL ORDER BY name", null)) {
            while (c.moveToNext()) names.add(c.getString(0));
        } finally {
            db.close();
        }
        return names;
    }
}
