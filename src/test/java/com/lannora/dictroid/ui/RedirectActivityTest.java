/*
 * Sends intents as another app would into a process whose test dictionary is already installed,
 * and checks which activity ends on top and what it shows. Shared plain text and a flashcard
 * request each land on BrowseActivity with an English gloss, while dictroid: view links open an
 * entry, fill the search box, or for an unknown path leave no screen.
 */
package com.lannora.dictroid.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.lannora.dictroid.host.AndroidHost;
import com.lannora.dictroid.host.TestDictionary;
import com.lannora.hanping.app.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Text and links from other apps, through RedirectActivity to the screen that shows them. */
@RunWith(RobolectricTestRunner.class)
public class RedirectActivityTest {

    private AndroidHost host;

    @Before
    public void setUp() {
        AndroidHost.newProcess();
        TestDictionary.install();
        host = new AndroidHost();
    }

    /** Sends the intent as another app does and returns the screen it ends on. */
    private Activity send(Intent intent) {
        // FLAG_ACTIVITY_NEW_TASK lets the activity start from outside an activity context, as
        // another app's intent does.
        host.start(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), -1);
        // Returns whatever run reports as the final activity; null when nothing is shown.
        return host.run(60000);
    }

    @Test
    public void sharedTextOpensTheWordScreenForItsChinese() {
        // The Chinese sits inside English text, and the screen must show the gloss for it.
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "She said 你好 twice");
        Activity shown = send(share);
        assertTrue(String.valueOf(shown), shown instanceof BrowseActivity);
        assertTrue(host.screenText(), host.screenText().contains("hello"));
    }

    @Test
    public void flashcardTextOpensTheWordScreen() {
        Intent flashcard = new Intent("org.openintents.indiclash.CREATE_FLASHCARD")
                .putExtra("SOURCE_TEXT", "學生");
        Activity shown = send(flashcard);
        assertTrue(String.valueOf(shown), shown instanceof BrowseActivity);
        assertTrue(host.screenText(), host.screenText().contains("student"));
    }

    @Test
    public void dictroidLinksOpenSearchOrEntryAndUnknownOnesNothing() {
        Activity shown = send(new Intent(Intent.ACTION_VIEW,
                Uri.parse("dictroid:/zh/dict/cccedict/7")));
        assertTrue(String.valueOf(shown), shown instanceof BrowseActivity);
        assertTrue(host.screenText(), host.screenText().contains("country"));
        // Finished and run out so the next link starts with no screen open.
        shown.finish();
        host.run(10000);

        shown = send(new Intent(Intent.ACTION_VIEW, Uri.parse("dictroid:/zh/app?search=xuesheng")));
        assertTrue(String.valueOf(shown), shown instanceof SearchActivity);
        // A dialog can cover the search screen; it is dismissed before the query box is read.
        if (host.dialog() != null) host.dialog().dismiss();
        assertEquals("xuesheng", ((EditText) shown.findViewById(R.id.query_edit_text))
                .getText().toString());
        shown.finish();
        host.run(10000);

        assertNull(send(new Intent(Intent.ACTION_VIEW, Uri.parse("dictroid:/zh/nowhere"))));
    }
}
