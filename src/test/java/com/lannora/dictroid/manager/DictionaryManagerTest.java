/*
 * Each test starts a fresh process and host, then reaches the session's dictionary manager. The
 * first lays out files around the installed dictionary and checks that the refresh lists only
 * CC-CEDICT at its update's version. The second launches the app to the search screen and checks
 * that a purchase request is refused without opening anything.
 */
package com.lannora.dictroid.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.lannora.dictroid.framework.AppSessionService;
import com.lannora.dictroid.host.AndroidHost;
import com.lannora.dictroid.host.HostServices;
import com.lannora.dictroid.host.SessionClient;
import com.lannora.dictroid.host.TestDictionary;
import com.lannora.dictroid.ui.SearchActivity;
import com.lannora.dictroid.util.DictionaryInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.SortedSet;

@RunWith(RobolectricTestRunner.class)
public class DictionaryManagerTest {

    private AndroidHost host;

    @Before
    public void setUp() {
        AndroidHost.newProcess();
        host = new AndroidHost();
    }

    @Test
    public void refreshLoadsInstalledDictionariesWithTheirUpdatesAndSkipsRawDownloads()
            throws Exception {
        File installed = TestDictionary.install();
        // The copy is named cccedict.dsd.update, and only the copy says 2.0. The expected "2.0"
        // and the vanished update file at the end show the refresh took the update in place of the
        // installed version.
        File update = new File(installed.getPath() + ".update");
        Files.copy(installed.toPath(), update.toPath());
        TestDictionary.alter(update, "UPDATE info SET value='2.0' WHERE key='versionName'");
        // a download not yet configured, of another dictionary
        File raw = TestDictionary.writeRaw(new File(installed.getParentFile(), "abcce_raw.dsd"));
        TestDictionary.alter(raw, "UPDATE info SET value='dictroid:/zh/dict/abcce' WHERE key='uri'");
        // and one made for a later app
        File later = new File(installed.getParentFile(), "abcce.dsd");
        Files.copy(installed.toPath(), later.toPath());
        // Indexed and correctly named, but it asks for specMinVersionCode 4; the expected count of
        // one shows it is left out.
        TestDictionary.alter(later, "UPDATE info SET value='dictroid:/zh/dict/abcce' WHERE key='uri'",
                "INSERT INTO info(key, value) VALUES ('specMinVersionCode', '4')");

        SessionClient client = SessionClient.connect(host);
        // Taken straight after connect, before onAlive, so the first call below can see the list
        // not yet loaded.
        DictionaryManager manager = HostServices.running(AppSessionService.class).getSettings();
        // the installed list is asked for only once the refresh has come back
        assertThrows(IllegalStateException.class, manager::getSortedDictInfos);
        assertTrue(host.runUntil(() -> client.service != null, 30000));

        SortedSet<DictionaryInfo> infos = manager.getSortedDictInfos();
        assertEquals(1, infos.size());
        assertEquals("CC-CEDICT", infos.first().name);
        assertEquals("2.0", infos.first().versionName);
        assertFalse(update.exists());
    }

    @Test
    public void purchaseRequestIsAnsweredUnpaid() {
        TestDictionary.install();
        host.launch();
        // run returns the activity the launch ends on, up to 60000 ms.
        Activity search = host.run(60000);
        assertTrue(search instanceof SearchActivity);
        DictionaryManager manager = HostServices.running(AppSessionService.class).getSettings();

        // Besides the false answer: no purchase is recorded, no activity is started for it, and
        // the dictionary list is unchanged.
        assertFalse(manager.checkPurchase(BuiltInDict.ABCCE, search));
        assertTrue(manager.getPurchases().isEmpty());
        assertNull(shadowOf(host.app()).getNextStartedActivity());
        assertEquals(1, manager.getSortedDictInfos().size());
    }
}
