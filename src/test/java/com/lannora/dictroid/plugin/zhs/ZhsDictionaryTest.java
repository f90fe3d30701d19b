/*
 * Each test makes a fresh process and host, installs TestDictionary, binds a session and compares
 * the ids a search returns with ENTRIES: 1 你好, 2 中國/中国, 3 好, 4 你, 5 中文, 6 学生, 7 国家. Sessions.ids
 * turns each query into the ordered list of entry ids.
 */
package com.lannora.dictroid.plugin.zhs;

import static com.lannora.dictroid.plugin.zhs.Sessions.ids;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.net.Uri;

import com.lannora.dictroid.entry.ChainedEntry;
import com.lannora.dictroid.framework.AppSessionService;
import com.lannora.dictroid.host.AndroidHost;
import com.lannora.dictroid.host.SessionClient;
import com.lannora.dictroid.host.TestDictionary;
import com.lannora.dictroid.manager.DictContainer;
import com.lannora.dictroid.query.MatchType;
import com.lannora.dictroid.query.TypedLookup;
import com.lannora.dictroid.util.Language;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ZhsDictionaryTest {

    private AndroidHost host;

    @Before
    public void setUp() {
        AndroidHost.newProcess();
        host = new AndroidHost();
    }

    @Test
    public void searchFindsEntriesByHanziPinyinAndEnglish() {
        TestDictionary.install();
        AppSessionService session = SessionClient.bind(host).service;
        // Both forms are keys: traditional 中國 finds entry 2, and so does simplified 中国 at the
        // start of 中国人.
        assertEquals(List.of(1L), ids(session, "你好"));
        assertEquals(List.of(2L), ids(session, "中國"));
        // no entry for the whole text: the longest known word at its start
        assertEquals(List.of(2L), ids(session, "中国人"));
        // the exact syllable first, then the words it starts
        assertEquals(List.of(3L, 1L), ids(session, "hao"));
        assertEquals(List.of(3L, 1L), ids(session, "hao3"));
        // Case and spacing are not needed: "Ni3 hao3" and the toneless, unspaced "nihao" both find
        // entry 1.
        assertEquals(List.of(1L), ids(session, "Ni3 hao3"));
        assertEquals(List.of(1L), ids(session, "nihao"));
        // English goes through the lowercased description_index. "good" matches entry 3's sense,
        // and "chin" starts both "china" (2) and "chinese language" (5).
        assertEquals(List.of(3L), ids(session, "good"));
        assertEquals(List.of(2L, 5L), ids(session, "chin"));
        // No match gives an empty list rather than a failure.
        assertEquals(List.of(), ids(session, "zzz"));
    }

    @Test
    public void wordLinksLookUpTheirWord() {
        TestDictionary.install();
        AppSessionService session = SessionClient.bind(host).service;
        // Traditional, simplified and pinyin all given, as a link to an entry carries them.
        assertEquals(List.of(1L), ids(session,
                new TypedLookup(Language.ZH, MatchType.DEFAULT, "你好", "你好", "ni3 hao3")));
        // a trailing 的 that no entry has is dropped
        assertEquals(List.of(3L), ids(session,
                new TypedLookup(Language.ZH, MatchType.DEFAULT, null, "好的")));
        // a tapped headword character: the words its text starts with, longest first
        assertEquals(List.of(1L, 4L), ids(session, new TypedLookup(Language.ZH,
                MatchType.INVERSE_PREFIX_DEEP, "你好", "你好", "ni3 hao3")));
    }

    @Test
    public void entryByIdStepsToTheNextHigherAndLowerIds() {
        TestDictionary.install();
        DictContainer dict = SessionClient.bind(host).service.getSettings()
                .findDict(Uri.parse("dictroid:/zh/dict/cccedict"), null);
        // Entry 3's neighbours by id are 2 and 4. Entry 1 (lowest id) has no previous, 7 (highest)
        // has no next, and an unknown id gives null.
        ChainedEntry good = dict.findEntry(3);
        assertEquals("好", good.getKey().getSecondaryKey());
        assertEquals(4, good.getNext().getId());
        assertEquals(2, good.getPrevious().getId());
        assertNull(dict.findEntry(1).getPrevious());
        assertNull(dict.findEntry(7).getNext());
        assertNull(dict.findEntry(99));
    }

    @Test
    public void hanziWithAWildcardIsLookedUpInTheVariantIndexToo() {
        File file = TestDictionary.install();
        // 妳 is a variant of 你: only the key index knows 妳好
        TestDictionary.alter(file, "CREATE TABLE key1_index(item TEXT, entry_id INTEGER)",
                "CREATE TABLE key2_index(item TEXT, entry_id INTEGER)",
                "CREATE TABLE key3_index(item TEXT, entry_id INTEGER)",
                "INSERT INTO key1_index VALUES ('妳好', 1)");
        AppSessionService session = SessionClient.bind(host).service;
        assertEquals(List.of(1L), ids(session, "妳好"));
        assertEquals(List.of(1L), ids(session, "妳#"));
    }
}
