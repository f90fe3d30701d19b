/*
 * Checks the word-list download end to end: writeListsZip builds a one-row SQLite list database,
 * packs copies of it under the given entry names into a zip on external storage, and the app's
 * lists tab takes that download when the user taps its offer. The single test first offers a zip
 * with an entry that escapes the lists folder and expects the download to fail with nothing
 * unpacked and the offer still shown. It then offers two lists and a text file, and checks the
 * listed names, the folder's contents, that no temporary folder is left and that opening a list
 * shows its word.
 */
package com.lannora.dictroid.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TabHost;

import com.lannora.dictroid.host.AndroidHost;
import com.lannora.dictroid.host.TestDictionary;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.Language;
import com.lannora.hanping.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Word lists: the catalogue's lists download, unpacked into the lists folder, listed, opened. */
@RunWith(RobolectricTestRunner.class)
public class UserListLoaderTest {

    /**
     * The host's mounted external storage; the zip and its temporary database are both written
     * here.
     */
    private final File card = Environment.getExternalStorageDirectory();

    /** The catalogue's lists download, put on the card, where the app takes it from first. */
    private void writeListsZip(String... names) throws Exception {
        File wls = new File(card, "list.db");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(wls, null);
        // One row for 好; key3 keeps spaces around " hao3 ", and the opened list later shows it as
        // hǎo.
        db.execSQL("CREATE TABLE list (_id INTEGER PRIMARY KEY AUTOINCREMENT, key1 TEXT,"
                + " key2 TEXT, key3 TEXT, value TEXT, timestamp INTEGER NOT NULL)");
        db.execSQL("INSERT INTO list (key1, key2, key3, value, timestamp)"
                + " VALUES ('好', '好', ' hao3 ', '好', 1)");
        db.close();
        try (ZipOutputStream zip = new ZipOutputStream(
                new FileOutputStream(new File(card, "dra_zh_lists_1.zip")))) {
            for (String name : names) {
                zip.putNextEntry(new ZipEntry(name));
                // Every entry gets the same database bytes, so each named list holds the same
                // word.
                zip.write(Files.readAllBytes(wls.toPath()));
                zip.closeEntry();
            }
        }
        // Only the zip stays on the card.
        wls.delete();
    }

    @Test
    public void listsDownloadIntoTheListsFolderAndOpen() throws Exception {
        AndroidHost.newProcess();
        AndroidHost host = new AndroidHost();
        TestDictionary.install();
        // "../outside.wls" points one level above the lists folder once joined to it.
        writeListsZip("hsk1.wls", "../outside.wls");
        host.launch();
        host.run(60000);
        if (host.dialog() != null) host.dialog().dismiss();
        TabHost tabs = host.top().findViewById(android.R.id.tabhost);
        // Tab 2 is the lists tab; before any download it shows the offer to download lists.
        tabs.setCurrentTab(2);
        host.run(5000);
        String offer = host.app().getString(R.string.touch_here_to_download_lists);
        assertTrue(host.screenText(), host.screenText().contains(offer));

        tapFirst(host, tabs); // an entry outside the lists folder fails the download
        assertEquals(host.app().getString(R.string.download_unsuccessful),
                ShadowToast.getTextOfLatestToast());
        File lists = AppUtils.getListsDir(Language.ZH);
        // Nothing is written beside the lists folder, and the folder itself stays empty after the
        // failed download.
        assertFalse(new File(lists.getParentFile(), "outside.wls").exists());
        assertEquals(0, lists.list().length);
        assertTrue(host.screenText(), host.screenText().contains(offer));

        // The zip is rewritten under the same name; hsk2 comes first in it, yet the listing below
        // expects hsk1 first.
        writeListsZip("hsk2.wls", "hsk1.wls", "readme.txt");
        tapFirst(host, tabs);
        // The rows after the "Lists" heading are exactly the two .wls names without extension;
        // readme.txt is not among them.
        assertEquals(Arrays.asList("hsk1", "hsk2"), Arrays.asList(
                host.screenText().substring(host.screenText().indexOf("Lists\n") + 6).split("\n")));
        // Three files in the folder after this download, while only two rows are listed.
        assertEquals(3, lists.list().length);
        // No folder named after the lists folder with ".tmp" is left after unpacking.
        assertFalse(new File(lists.getPath() + ".tmp").exists());

        tapFirst(host, tabs);
        // Tapping the first list opens it: its name, then 好 with the pinyin as hǎo.
        assertTrue(host.screenText(), host.screenText().contains("hsk1\n好 hǎo"));
    }

    private static void tapFirst(AndroidHost host, TabHost tabs) {
        ListView list = (ListView) tabs.getCurrentView();
        // performItemClick needs a row view, so one is built from the adapter.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        host.run(20000);
    }
}
