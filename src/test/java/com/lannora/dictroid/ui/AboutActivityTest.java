/*
 * Checks the About screen, which is opened from the search screen's menu after setUp gives a fresh
 * process and the test dictionary. rows builds every list row through the adapter and reads its
 * text. tap clicks the first row whose text starts with a prefix and returns the activity it
 * started. The first test pins the row order of the non-pro app and the web, email and upgrade
 * intents. The second writes a catalogue and a zipped dictionary to external storage, so that the
 * dictionary row offers an update and installs it beside the old file.
 */
package com.lannora.dictroid.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lannora.dictroid.framework.AppInfo;

import com.lannora.dictroid.host.AndroidHost;
import com.lannora.dictroid.host.TestDictionary;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.Language;
import com.lannora.hanping.app.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The About screen as the search screen's menu opens it: its rows and what they open. */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    /**
     * Rebuilt for each test by setUp.
     */
    private AndroidHost host;

    @Before
    public void setUp() {
        AndroidHost.newProcess();
        TestDictionary.install();
        host = new AndroidHost();
    }

    private AboutActivity openAbout() {
        host.launch();
        host.run(60000);
        // Launching can show a welcome dialog first. It is dismissed so the menu reaches the
        // search screen.
        if (host.dialog() != null) host.dialog().dismiss();
        SettingsTest.menu(host, R.string.about_menu);
        // On failure, the message names whatever activity is on top instead.
        assertTrue(String.valueOf(host.top()), host.top() instanceof AboutActivity);
        return (AboutActivity) host.top();
    }

    private String s(int id) {
        return host.app().getString(id);
    }

    /** The text of each row, as the list draws it. */
    private static List<String> rows(AboutActivity about) {
        ListView list = about.getListView();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Each row is made fresh from the adapter with no recycled view, so its text is what
            // the list would draw.
            View row = list.getAdapter().getView(i, null, list);
            TextView main = row.findViewById(R.id.AboutItemTextView);
            // A row holding an AboutItemTextView gives that view's text; any other row must itself
            // be a TextView.
            rows.add(String.valueOf(main != null ? main.getText() : ((TextView) row).getText()));
        }
        return rows;
    }

    /** Taps the row whose text starts with the given text; returns the intent it started. */
    private Intent tap(AboutActivity about, String text) {
        List<String> rows = rows(about);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).startsWith(text)) {
                ListView list = about.getListView();
                // A null view is passed, so the click is identified only by position and the
                // adapter's id.
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                return shadowOf(host.app()).getNextStartedActivity();
            }
        }
        // When no row matches, the message lists every row seen.
        throw new AssertionError("No row " + text + " in " + rows);
    }

    @Test
    public void rowsOfTheNonProAppAndTheirIntents() {
        AboutActivity about = openAbout();
        List<String> rows = rows(about);
        String app = AppInfo.getAppName(host.app());
        // The first six rows are fixed in this order: application, app name, release notes, web
        // page, upgrade and dictionaries.
        assertEquals(Arrays.asList(s(R.string.application), app, s(R.string.release_notes),
                s(R.string.visit_applications_web_page), s(R.string.upgrade_to_pro),
                s(R.string.dictionaries)), rows.subList(0, 6));
        // Row 6 is the installed dictionary with its version. It shows no update while no
        // catalogue exists.
        assertTrue(rows.get(6), rows.get(6).startsWith("CC-CEDICT 1.0"));
        assertFalse(rows.get(6), rows.get(6).contains(s(R.string.update_available)));
        // the pro build's handwriting credit and the "more apps" link (no market page) stay hidden
        assertEquals(Arrays.asList(s(R.string.about_the_developer),
                s(R.string.visit_developers_blog), s(R.string.view_developers_twitter_feed),
                s(R.string.send_email_to_developer)), rows.subList(7, rows.size()));

        Intent web = tap(about, s(R.string.visit_applications_web_page));
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(s(R.string.app_website_url), web.getDataString());
        // The email row starts a chooser, and the send intent travels inside it as EXTRA_INTENT.
        Intent chooser = tap(about, s(R.string.send_email_to_developer));
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals(s(R.string.dev_email),
                email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // the upgrade row offers the Pro app; nothing here unlocks Pro
        tap(about, s(R.string.upgrade_to_pro));
        // The upgrade row's screen is given time to show, and its text must mention the market.
        host.run(10000);
        assertTrue(host.screenText(), host.screenText().contains(s(R.string.market)));
    }

    @Test
    public void dictionaryUpdateFromTheCatalogueInstallsBesideTheOldOne() throws Exception {
        File external = Environment.getExternalStorageDirectory();
        // The catalogue lists CC-CEDICT at versionCode 2 with a remote zip path, so the installed
        // 1.0 is seen as out of date.
        Files.write(new File(external, "appcat.xml").toPath(), ("<appcat servers=\"localhost:1\">"
                + "<adf uri=\"dictroid:/zh/dict/cccedict\" versionCode=\"2\" name=\"CC-CEDICT\""
                + " remotePath=\"/dicts/zh/cccedict_raw.zip\" fullLength=\"65536\"/></appcat>")
                .getBytes("UTF-8"));
        // The raw dictionary is zipped next to the catalogue in external storage.
        TestDictionary.zipRaw(new File(external, "cccedict_raw.zip"));
        AboutActivity about = openAbout();
        assertTrue(host.screenText(), host.screenText().contains(s(R.string.update_available)));
        tap(about, "CC-CEDICT 1.0");
        File installed = AppUtils.getDictFile(Language.ZH, "cccedict");
        File next = new File(installed.getPath() + ".update");
        // Tapping the dictionary row starts the update, which writes its file with a .update
        // suffix beside the installed one. The test waits up to 30000 for that file.
        assertTrue(host.runUntil(next::exists, 30000));
        host.run(10000);
        // After more running, the old file still exists beside the update.
        assertTrue(installed.exists());
    }
}
