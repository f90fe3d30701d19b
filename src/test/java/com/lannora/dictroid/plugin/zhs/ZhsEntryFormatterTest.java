/*
 * Adds an entry 8 for 個/个 whose senses hold a classifier and another reading. It then checks the
 * renderer SubjectHelper picks for an entry: headline, detail and share text for entry 1, and for
 * entry 8 the sense list with its links.
 */
package com.lannora.dictroid.plugin.zhs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.lannora.dictroid.entry.Entry;
import com.lannora.dictroid.entry.EntryRenderer;
import com.lannora.dictroid.host.AndroidHost;
import com.lannora.dictroid.host.SessionClient;
import com.lannora.dictroid.host.TestDictionary;
import com.lannora.dictroid.manager.DictContainer;
import com.lannora.dictroid.subject.SubjectHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ZhsEntryFormatterTest {

    @Test
    public void formatsHeadlineDetailShareTextAndLinkedSenses() {
        AndroidHost.newProcess();
        AndroidHost host = new AndroidHost();
        File file = TestDictionary.install();
        // key3 is padded with spaces like TestDictionary's. The three senses are "individual",
        // "CL:個|个[ge4]" and "also pr. [ge3]", which render below with the simplified form and tone
        // marks: ge4 as gè, ge3 as gě.
        TestDictionary.alter(file, "INSERT INTO entries VALUES (8, '個', '个', ' ge4 ',"
                + " '/individual/CL:個|个[ge4]/also pr. [ge3]/', 30)");
        DictContainer dict = SessionClient.bind(host).service.getSettings()
                .findDict(Uri.parse("dictroid:/zh/dict/cccedict"), null);

        Entry hello = dict.findEntry(1);
        // as the results list and the entry screen find it
        EntryRenderer renderer = SubjectHelper.resolveEntry(hello);
        // Senses are joined by " • ", and the detail gives the hanzi with tone-marked pinyin: "ni3
        // hao3" becomes "nǐ hǎo".
        assertEquals("hello • hi", renderer.getHeadline(hello).toString());
        assertEquals("你好 nǐ hǎo", renderer.formatDetail(hello, true, true, " ").toString());
        assertEquals("你好\nnǐ hǎo\nhello • hi #hanping #android #chinese",
                renderer.getKeyText(hello).toString());

        Entry ge = dict.findEntry(8);
        // formatText also sets up the view it is given: LinkMovementMethod is what lets a TextView
        // pass taps to its ClickableSpans.
        TextView view = new TextView(host.app());
        Spanned senses = (Spanned) renderer.formatText(ge, view);
        assertEquals("• individual\n• CL: 个 (gè)\n• also pr. (gě)", senses.toString());
        // the classifier and the other reading are links to look them up
        assertEquals(2, senses.getSpans(0, senses.length(), ClickableSpan.class).length);
        assertTrue(view.getMovementMethod() instanceof LinkMovementMethod);
    }
}
