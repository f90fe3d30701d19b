/*
 * Opens an English word from a fresh process through a dictroid:/en/word/ view intent and checks
 * that it lands on BrowseActivity with a large blue headword and no definition. It then drives the
 * entry's outgoing actions: menu item 3 shares, and the extra-links dialog offers a web search and
 * a send. Each started intent is read back from the application's queue of started activities. The
 * final checks show that the chosen link order is stored in default shared preferences under the
 * en key, while the zh key stays unset.
 */
package com.lannora.dictroid.subject.en;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.TextView;

import com.lannora.dictroid.host.AndroidHost;
import com.lannora.dictroid.host.TestDictionary;
import com.lannora.dictroid.ui.BrowseActivity;
import com.lannora.dictroid.util.StyledClickableSpan;
import com.lannora.hanping.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The English subject. The app's dictionaries are Chinese, so no search reaches it; a word link
 * from another app (dictroid:/en/word/...) does: no dictionary has the word, so the English
 * subject makes the entry itself.
 */
@RunWith(RobolectricTestRunner.class)
public class EnglishSubjectTest {

    @Test
    public void englishWordIsShownSharedAndLinked() {
        AndroidHost.newProcess();
        TestDictionary.install();
        AndroidHost host = new AndroidHost();
        host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("dictroid:/en/word/run")), -1);
        // run lets the host work for up to 20000 and returns the activity then on top. The word
        // goes straight to the entry screen, not to a search list.
        Activity entry = host.run(20000);
        assertEquals(BrowseActivity.class, entry.getClass());
        TextView headword = entry.findViewById(R.id.HeadwordTextView);
        Spanned text = (Spanned) headword.getText();
        assertEquals("run", text.toString());
        // Offsets 0 to 3 cover all of "run". The first size span must scale it by exactly 1.8,
        // with zero tolerance, and the first colour span must carry the link blue.
        assertEquals(1.8f, text.getSpans(0, 3, RelativeSizeSpan.class)[0].getSizeChange(), 0f);
        assertEquals(StyledClickableSpan.COLOR_BLUE,
                text.getSpans(0, 3, ForegroundColorSpan.class)[0].getForegroundColor());
        // no dictionary gave a definition
        assertEquals(View.GONE, entry.findViewById(R.id.DefinitionTextView).getVisibility());

        // Menu item 3 is the share action, as on the Chinese entry screen.
        shadowOf(entry).clickMenuItem(3);
        Intent share = shadowOf(host.app()).getNextStartedActivity();
        // The hashtags end in english, where a Chinese entry's share text ends in chinese.
        assertEquals("run #hanping #android #english", share.getStringExtra(Intent.EXTRA_TEXT));

        entry.findViewById(R.id.extra_links_button).performClick();
        host.run(3000);
        AlertDialog links = (AlertDialog) host.dialog();
        // With no choice stored yet for English, Web search is listed before Send to app.
        assertEquals("Web search", links.getListView().getAdapter().getItem(0).toString());
        assertEquals("Send to app", links.getListView().getAdapter().getItem(1).toString());
        shadowOf(links.getListView()).performItemClick(0);
        Intent web = shadowOf(host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_WEB_SEARCH, web.getAction());
        assertEquals("run", web.getStringExtra(SearchManager.QUERY));
        // A second dialog is opened for the second choice, after the first one launched the web
        // search.
        entry.findViewById(R.id.extra_links_button).performClick();
        host.run(3000);
        shadowOf(((AlertDialog) host.dialog()).getListView()).performItemClick(1);
        Intent send = shadowOf(host.app()).getNextStartedActivity();
        assertEquals("run", send.getStringExtra(Intent.EXTRA_TEXT));
        // the English order is kept under its own key
        android.content.SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(host.app());
        // Send to app was picked last, so it leads the stored list. The null zh value shows that
        // the English choice is kept apart from the Chinese order.
        assertEquals("SEND_TEXT,WEB_SEARCH", prefs.getString("externalLinkList_en", null));
        assertNull(prefs.getString("externalLinkList_zh", null));
    }
}
