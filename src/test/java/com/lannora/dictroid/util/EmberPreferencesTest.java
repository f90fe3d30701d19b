/*
 * Tests the app's preferences across simulated process restarts. The first start after install
 * reports JUST_INSTALLED, a later start reports DEFAULT, and values written before the restart are
 * still read back and stored in the default shared-preferences XML file. A stored "#versionCode"
 * below the current one makes the next start report JUST_UPDATED, store the current code and
 * record an update time. Deactivating the preferences writes a properties backup that
 * restoreFromFile loads into another preferences file as strings, leaving out the version key.
 */
package com.lannora.dictroid.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lannora.dictroid.audio.PhoneticSystem;
import com.lannora.dictroid.audio.PhoneticSystemPrefs;
import com.lannora.dictroid.host.AndroidHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The app's preferences over restarts, updates and a backup. Each test is a fresh install. */
@RunWith(RobolectricTestRunner.class)
public class EmberPreferencesTest {

    private final AndroidHost host = new AndroidHost();

    private final Context app = host.app();

    @Test
    public void freshInstallThenAWriteReadBackAfterARestart() {
        AndroidHost.newProcess();
        EmberPreferences prefs = EmberPreferences.getInstance(app);
        assertEquals(UpdateState.JUST_INSTALLED, prefs.getInstallState());
        // Written through the preferences object, so the next process must find it in the stored
        // file.
        PhoneticSystemPrefs.getInstance(prefs).setPhoneticSystem(PhoneticSystem.ZHUYIN);

        AndroidHost.newProcess();
        EmberPreferences restarted = EmberPreferences.getInstance(app);
        assertEquals(UpdateState.DEFAULT, restarted.getInstallState());
        assertEquals(PhoneticSystem.ZHUYIN,
                PhoneticSystemPrefs.getInstance(restarted).getPhoneticSystem());
        // The default preferences file is named after the package, under shared_prefs in the app's
        // data directory.
        File stored = new File(app.getDataDir(),
                "shared_prefs/" + app.getPackageName() + "_preferences.xml");
        // The enum is stored by its name.
        assertTrue(read(stored).contains("ZHUYIN"));
    }

    @Test
    public void anOlderStoredVersionIsAnUpdate() {
        int versionCode = AppUtils.getVersionCode(app);
        // Written and committed before the new process, so getInstance finds an older version when
        // it starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt("#versionCode", versionCode - 1).commit();
        AndroidHost.newProcess();
        // Taken before getInstance, so an update time recorded during that call is at least this
        // value.
        long before = System.currentTimeMillis();
        EmberPreferences prefs = EmberPreferences.getInstance(app);
        assertEquals(UpdateState.JUST_UPDATED, prefs.getInstallState());
        assertEquals(versionCode, prefs.getInt("#versionCode", -1));
        assertTrue(prefs.getLastUpdateTime() >= before);
        // The licence stays in force for this package: no pro build, no valid licence.
        assertFalse(AppUtils.isProBuild(app));
        assertFalse(AppUtils.isLicenseValid(app));
        assertFalse(prefs.hasIabPurchase());
    }

    @Test
    public void backupWhenLeftThenRestoreFromTheFile() throws Exception {
        AndroidHost.newProcess();
        EmberPreferences prefs = EmberPreferences.getInstance(app);
        // Non-ASCII text checks that the backup keeps the characters; the boolean checks how
        // non-string values come back.
        prefs.edit().putString("historyCsv", "你好,hao").putBoolean("prefAppSubjectResults", true)
                .commit();
        prefs.setActive(false);
        File backup = AppUtils.getNamedPreferencesFile(app.getPackageName());
        // The backup is written after a delay; waiting for the closing tag rules out reading a
        // partly written file.
        assertTrue(host.runUntil(() -> read(backup).endsWith("</properties>\n"), 10000));

        SharedPreferences imported = app.getSharedPreferences("importLite", Context.MODE_PRIVATE);
        EmberPreferences.restoreFromFile(backup, imported.edit());
        assertEquals("你好,hao", imported.getString("historyCsv", null));
        // The restore writes every value as a string, so the boolean comes back as "true".
        assertEquals("true", imported.getString("prefAppSubjectResults", null));
        assertFalse(imported.contains("#versionCode"));
    }

    /**
     * Returns an empty string when the file cannot be read, so runUntil keeps waiting until the
     * backup exists.
     */
    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            return "";
        }
    }
}
