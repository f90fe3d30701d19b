/*
 * Tests, under Robolectric and with no active network, how the download catalogue is loaded and
 * read. The first test loads the catalogue bundled as an XML resource. It checks its servers,
 * entries and URLs, that a listener hears of the APK source, and the free-space check on the
 * emulated card. The second writes catalogue files to external storage and to the app's files
 * directory to check the order of sources: the external file first, then a cache stamped with the
 * current version code, then the bundled resource. A broken external file and a cache from an
 * older version are deleted.
 */
package com.lannora.dictroid.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;

import com.lannora.dictroid.host.AndroidHost;
import com.lannora.dictroid.host.TestDictionary;
import com.lannora.hanping.app.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The catalogue of downloads as AppController loads it, on a device without network. */
@RunWith(RobolectricTestRunner.class)
public class AppCatTest {

    /**
     * Supplies the application context and runUntil, which waits for a condition up to a timeout
     * and reports whether it became true.
     */
    private final AndroidHost host = new AndroidHost();

    private final Context app = host.app();

    /**
     * Root of the emulated card, where the second test puts the catalogue override and a zipped
     * dictionary.
     */
    private final File external = Environment.getExternalStorageDirectory();

    /**
     * Each test starts from a new simulated process; clearing the active network info makes the
     * device look offline, so the loader can fetch nothing and must use local sources.
     */
    @Before
    public void offlineNewProcess() {
        AndroidHost.newProcess();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
    }

    @Test
    public void bundledCatalogueListsTheDownloads() {
        AppCatLoader loader = new AppCatLoader(R.xml.appcat_030030000, app);
        // Records each source the loader reports to its listeners; the report comes later, so the
        // check below waits for it with runUntil.
        List<DataSource> told = new ArrayList<>();
        loader.addListener((cat, source) -> told.add(source));
        AppCat cat = loader.getAppCat(false);
        assertEquals(DataSource.APK, cat.source);
        assertEquals("[dictionary-host.example]", cat.servers.toString());
        AppCatEntry dict = cat.getDictEntry(Language.ZH);
        assertEquals(Uri.parse("dictroid:/zh/dict/cccedict"), dict.uri);
        // 16777216 bytes is 16 MiB, which the space checks below compare against the free space.
        assertEquals(16777216L, dict.fullLength);
        // The download URL is the entry's path on each catalogue server; with one server there is
        // one URL.
        assertEquals("[http://dictionary-host.example/dicts/zh/cccedict_raw.zip]",
                dict.getUrls().toString());
        assertEquals("abcec", cat.getDictEntry(Language.EN).uri.getLastPathSegment());
        assertFalse(cat.getEntry(Language.ZH, Uri.parse("dictroid:/zh/lib/audio/robin/base"))
                .isDictionary());
        // The bundled catalogue has no announcements, so even the lowest threshold finds none.
        assertNull(cat.getAnnouncement(-1));
        assertFalse(cat.isExpired(app));
        assertFalse(cat.isUpdateAvailable(AppUtils.getVersionCode(app)));
        assertTrue(host.runUntil(() -> told.contains(DataSource.APK), 10000));
        // The install's space check: the card has 1 GiB free in 4 KiB blocks.
        assertTrue(AppUtils.hasEnoughSpaceFor(dict.fullLength));
        // With exactly 1 GiB free, a request of 1 << 30 bytes fits and one byte more does not.
        assertTrue(AppUtils.hasEnoughSpaceFor(1L << 30));
        assertFalse(AppUtils.hasEnoughSpaceFor((1L << 30) + 1));
        assertFalse(AppUtils.hasEnoughSpace(1, 1L << 20));
    }

    @Test
    public void catalogueOnExternalStorageIsReadFirst() throws Exception {
        // The file declares two servers in order, an expired list that names 30030000, three
        // announcements (ids 5, 3 and none) and one Chinese dictionary entry.
        File local = new File(external, "appcat.xml");
        write(local, "<appcat servers='mirror.example, dictionary-host.example'"
                + " latestStableAppVersionCode='30030001' expired='|30030000'>"
                + "<announcement id='5' text='Five' uri='http://news.example/5'/>"
                + "<announcement id='3' text='Three'/><announcement text='No id'/>"
                + "<adf uri='dictroid:/zh/dict/cccedict' versionCode='2' name='Local'"
                + " remotePath='/dicts/zh/cccedict_raw.zip' fullLength='100'/></appcat>");
        // A zipped test dictionary beside the catalogue becomes the first URL for the entry that
        // matches its name.
        File zip = TestDictionary.zipRaw(new File(external, "cccedict_raw.zip"));
        EmberPreferences prefs = EmberPreferences.getInstance(app);
        LicenseState licence = new LicenseState(prefs, MarketManager.getInstance(app), app);
        AppCatLoader loader = new AppCatLoader(R.xml.appcat_030030000, app);
        // The licence state listens to the loader, so it learns of the expired list when the
        // catalogue is delivered.
        loader.addListener(licence);

        AppCat cat = loader.getAppCat(true);
        assertEquals(DataSource.LOCAL, cat.source);
        // getAnnouncement(n) gives the announcement with the lowest id above n: -1 gives id 3, 3
        // gives id 5, and 5 gives nothing; the one without an id is not returned in any of these
        // cases.
        assertEquals("Three", cat.getAnnouncement(-1).text);
        assertEquals("Five", cat.getAnnouncement(3).text);
        assertNull(cat.getAnnouncement(5));
        // 30030000 is below latestStableAppVersionCode 30030001, so an update is reported.
        assertTrue(cat.isUpdateAvailable(30030000));
        assertEquals(2, cat.getDictEntry(Language.ZH).versionCode);
        // The local zip comes first, then one URL per server in the order the servers attribute
        // lists them.
        assertEquals("[" + zip.toURI().toURL() + ", http://mirror.example/dicts/zh/cccedict_raw.zip,"
                        + " http://dictionary-host.example/dicts/zh/cccedict_raw.zip]",
                cat.getDictEntry(Language.ZH).getUrls().toString());
        // This version is expired: the licence state says so, and it never says licensed.
        assertTrue(cat.isExpired(app));
        assertTrue(host.runUntil(() -> (licence.getFlags() & LicenseState.EXPIRED_FLAG) != 0, 10000));
        assertTrue((licence.getFlags() & LicenseState.NOT_LICENSED_FLAG) != 0);

        // A broken catalogue file is dropped and the bundled one is used.
        AndroidHost.newProcess();
        // Text that is not XML, so the external file cannot be parsed.
        write(local, "not a catalogue");
        AppCat bundled = new AppCatLoader(R.xml.appcat_030030000, app).getAppCat(true);
        assertEquals(DataSource.APK, bundled.source);
        assertFalse(local.exists());

        // Next comes the catalogue a fetch cached for this version; an older version's is dropped.
        File cached = new File(app.getFilesDir(), "appcat.xml");
        // Offset 0 stamps the cache with the current version code, so it is used and kept; offset
        // -1 marks it as cached by an older version, so the bundled catalogue is used and the file
        // is deleted.
        for (int offset : new int[] {0, -1}) {
            AndroidHost.newProcess();
            write(cached, "<appcat servers='cache.example'/>");
            // commit writes synchronously, so the stamp is stored before the loader reads it.
            prefs.edit().putInt("appCatCacheAppVersionCode", AppUtils.getVersionCode(app) + offset)
                    .commit();
            AppCat loaded = new AppCatLoader(R.xml.appcat_030030000, app).getAppCat(true);
            assertEquals(offset == 0 ? DataSource.CACHE : DataSource.APK, loaded.source);
            assertEquals(offset == 0, cached.exists());
        }
    }

    /**
     * Overwrites the file with the text in UTF-8; try-with-resources closes the stream even when
     * the write fails.
     */
    private static void write(File file, String text) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
