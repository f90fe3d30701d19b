package com.lannora.dictroid.subject.zh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.lannora.dictroid.host.AndroidHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

/** The content provider as another app queries it through the ContentResolver. */
@RunWith(RobolectricTestRunner.class)
public class DictroidContentProviderTest {

    private static final String SUGGEST = "content://com.lannora.hanping.app/search_suggest_query/";

    private static final String PRO = "content://com.lannora.dictroid.provider.zh.dictionaryprovider.pro/";

    /**
     * Queries from another thread, as a binder thread would, while the host runs the app's main
     * looper; gives each row's columns joined by '|', rows by '\n', or "null" for no cursor.
     */
    private static String query(AndroidHost host, String uri) {
        AtomicReference<Object> result = new AtomicReference<>();
        new Thread(() -> {
            try (Cursor cursor = host.app().getContentResolver()
                    .query(Uri.parse(uri), null, null, null, null)) {
                StringBuilder rows = new StringBuilder(cursor == null ? "null" : "");
                while (cursor != null && cursor.moveToNext()) {
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        rows.append(i == 0 ? "" : "|").append(cursor.getString(i));
                    }
                    rows.append('\n');
                }
                result.set(rows.toString());
            } catch (RuntimeException e) {
                result.set(e);
            }
        }).start();
        assertTrue(host.runUntil(() -> result.get() != null, 30000));
        if (result.get() instanceof RuntimeException) throw (RuntimeException) result.get();
        return (String) result.get();
    }

    @Test
    public void answersSuggestionsAndQueriesOfOtherApps() {
        AndroidHost host = ChineseSubjectTest.device();
        // Android creates the provider on the main thread as the app's process starts; Robolectric
        // creates it on first use, so it is first used here, on the main thread.
        host.app().getContentResolver().acquireContentProviderClient(Uri.parse(SUGGEST)).close();
        // the session service is not running: the first query binds it and waits for it
        assertEquals("0|中国 zhōng guó|China|dictroid:/zh/dict/cccedict/2\n",
                query(host, SUGGEST + "中国"));
        // a few letters without a match ask for more; hanzi without a match give no rows
        assertEquals("0|Type some more…|ha...|null\n", query(host, SUGGEST + "HA"));
        assertEquals("", query(host, SUGGEST + "中文学"));
        assertEquals("null", query(host, SUGGEST.substring(0, SUGGEST.length() - 1)));

        // the other authority searches the hanzi as the search screen does
        assertEquals("0|好 hǎo|good • well|dictroid:/zh/dict/cccedict/3\n"
                + "1|你好 nǐ hǎo|hello • hi|dictroid:/zh/dict/cccedict/1\n", query(host, PRO + "zh/好"));
        assertEquals("0|中国你 zhōng guó nǐ|<not in dictionary>|null\n"
                + "1|中国 zhōng guó|China|dictroid:/zh/dict/cccedict/2\n"
                + "2|你 nǐ|you|dictroid:/zh/dict/cccedict/4\n", query(host, PRO + "zh/中国你"));
        // a search uri under dictroidquery/
        assertEquals("0|中国 zhōng guó|China|dictroid:/zh/dict/cccedict/2\n", query(host,
                "content://com.lannora.hanping.app/dictroidquery/app?search=china&lang=en"));
    }

    @Test
    public void typesItsUrisAndRefusesChanges() {
        ContentResolver resolver = ChineseSubjectTest.device().app().getContentResolver();
        assertEquals(SearchManager.SUGGEST_MIME_TYPE, resolver.getType(Uri.parse(SUGGEST + "hao")));
        assertEquals("vnd.android.cursor.dir/vnd.lannora.dictroid.zh", resolver.getType(
                Uri.parse("content://com.lannora.hanping.app/dictroidquery/app")));
        Uri uri = Uri.parse(SUGGEST + "hao");
        Runnable[] refused = {
                () -> resolver.insert(uri, new ContentValues()),
                () -> resolver.update(uri, new ContentValues(), null, null),
                () -> resolver.delete(uri, null, null),
                () -> resolver.query(uri, null, "key1=?", new String[] {"x"}, null),
                () -> resolver.query(uri, null, null, null, "key1"),
                () -> resolver.getType(Uri.parse("content://com.lannora.hanping.app/other")),
        };
        for (Runnable call : refused) {
            try {
                call.run();
                fail("not refused");
            } catch (UnsupportedOperationException | IllegalArgumentException expected) {
                // refused
            }
        }
    }
}
