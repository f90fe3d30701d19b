/*
 * Starts the app several times within one test to see which startup prompt appears and that it
 * does not appear again on the next start. The state each prompt depends on is set up before
 * start: the stored version code in default preferences, a catalogue file written to external
 * storage, and packages added to or removed from the package manager. start finishes whatever is
 * on top, begins a new process, launches, and returns the dialog's screen text or null. Storing
 * the current version code moves a test past the welcome and what's-new prompts, so the later
 * prompts can be reached.
 */
package com.lannora.dictroid.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.lannora.dictroid.host.AndroidHost;
import com.lannora.dictroid.host.TestDictionary;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.EmberPreferences;
import com.lannora.hanping.app.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** The prompts a start of the search screen shows: welcome, what's new, announcement, update. */
@RunWith(RobolectricTestRunner.class)
public class StartupDialogsTest {

    private AndroidHost host;
    /**
     * The running app's version code. Storing one less than it stands for an older version, and a
     * catalogue value one more than it stands for a newer one.
     */
    private int versionCode;

    @Before
    public void setUp() {
        AndroidHost.newProcess();
        TestDictionary.install();
        host = new AndroidHost();
        versionCode = AppUtils.getVersionCode(host.app());
    }

    /** Starts the app as a new process and returns the text of the dialog it shows, or null. */
    private String start() {
        // Finishes the previous screen first so the new launch is not stacked on top of it.
        if (host.top() != null) {
            host.top().finish();
            host.run(10000);
        }
        AndroidHost.newProcess();
        host.launch();
        host.run(60000);
        assertTrue(host.top() instanceof SearchActivity);
        return host.dialog() == null ? null : host.screenText();
    }

    /**
     * Wraps the given attributes and child elements in an appcat root element that also names its
     * servers, and writes it as UTF-8.
     */
    private void catalogue(String attributes, String children) throws Exception {
        Files.write(new File(Environment.getExternalStorageDirectory(), "appcat.xml").toPath(),
                ("<appcat servers=\"localhost:1\" " + attributes + ">" + children + "</appcat>")
                        .getBytes("UTF-8"));
    }

    /**
     * Writes the version code that the app compares with its own at startup.
     */
    private void storedVersion(int code) {
        PreferenceManager.getDefaultSharedPreferences(host.app()).edit()
                .putInt("#versionCode", code).commit();
    }

    @Test
    public void welcomeOnTheFirstStartOnly() {
        String shown = start();
        assertNotNull(shown);
        assertTrue(shown, shown.contains(host.app().getString(R.string.welcome)));
        assertTrue(shown, shown.contains(host.app().getString(R.string.welcome_msg_lite)));
        host.dialog().dismiss();
        // The welcome was seen, so a second start shows no dialog.
        assertNull(start());
    }

    @Test
    public void whatsNewAfterAnUpdate() {
        // An older stored version makes the next start show what's new: the version name in the
        // title and the text from the app's metadata.
        storedVersion(versionCode - 1);
        String shown = start();
        assertNotNull(shown);
        assertTrue(shown, shown.contains(host.app().getString(R.string.new_version_X,
                AppUtils.getOwnPackageInfo(host.app()).versionName)));
        assertTrue(shown, shown.contains(AppUtils.getMetaData(host.app(), "com.lannora.whatsnew")));
        host.dialog().dismiss();
        assertNull(start());
    }

    @Test
    public void announcementFromTheCatalogueShownOnce() throws Exception {
        storedVersion(versionCode);
        catalogue("", "<announcement id=\"3\" uri=\"http://news.example/word-lists\""
                + " text=\"Word lists are here\"/>");
        String shown = start();
        assertNotNull(shown);
        assertTrue(shown, shown.contains(host.app().getString(R.string.announcement)));
        assertTrue(shown, shown.contains("Word lists are here"));
        // The announcement's id is saved once it is shown, and that id is what keeps it from
        // appearing on the next start.
        assertEquals(3, EmberPreferences.getInstance(host.app()).getInt(
                "lastShownAnnouncementId", -1));
        ((AlertDialog) host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the button's handler, so the view intent is started before
        // it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent more = shadowOf(host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, more.getAction());
        assertEquals("http://news.example/word-lists", more.getDataString());
        assertNull(start());
    }

    @Test
    public void updateNoticeWhenTheCatalogueKnowsANewerVersion() throws Exception {
        storedVersion(versionCode);
        // The catalogue reports a version one higher than the running one.
        catalogue("latestStableAppVersionCode=\"" + (versionCode + 1) + "\"", "");
        NotificationManager notifications = (NotificationManager)
                host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        start();
        // The notice is posted with id 1, and its ticker is the update-available text.
        Notification notice = shadowOf(notifications).getNotification(1);
        assertNotNull(notice);
        assertEquals(host.app().getString(R.string.app_update_available), notice.tickerText);
        Intent open = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // shown at most once in ten days
        notifications.cancelAll();
        start();
        assertNull(shadowOf(notifications).getNotification(1));
    }

    @Test
    public void otherAppsOfTheFamilyArePointedTo() {
        storedVersion(versionCode);
        // With both family packages present, the first prompt is about the paid edition, and its
        // positive button launches that package.
        installed("com.lannora.hanping.app.pro");
        installed("com.lannora.hanping.dict.cccedict");
        String shown = start();
        assertTrue(shown, shown.contains(host.app().getString(R.string.pro_version_installed_msg)));
        ((AlertDialog) host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("com.lannora.hanping.app.pro",
                shadowOf(host.app()).getNextStartedActivity().getComponent().getPackageName());

        // Once the paid edition is removed, the next start asks instead about the old data
        // package.
        shadowOf(host.app().getPackageManager()).deletePackage("com.lannora.hanping.app.pro");
        shown = start();
        assertTrue(shown, shown.contains(host.app().getString(R.string.uninstall_legacy_data_app_msg)));
        ((AlertDialog) host.dialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent uninstall = shadowOf(host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.lannora.hanping.dict.cccedict", uninstall.getDataString());
        assertNull(start());
    }

    /**
     * Registers a bare PackageInfo with only its package name set, which is enough for the app to
     * count the package as installed.
     */
    private void installed(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(host.app().getPackageManager()).installPackage(info);
    }
}
