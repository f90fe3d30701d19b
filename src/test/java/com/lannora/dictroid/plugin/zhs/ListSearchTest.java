/*
 * Binds a session on the installed test dictionary and runs a WordListQuery through Sessions.run
 * for two lists. One is the starred list, filled through StarredDatabase; the other is a
 * downloaded list file written here with hanzi only. words reduces each result to its simplified
 * form and entry id, so one comparison checks order, form and whether an entry was found.
 */
package com.lannora.dictroid.plugin.zhs;

import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.lannora.dictroid.entry.ChainedEntry;
import com.lannora.dictroid.entry.Entry;
import com.lannora.dictroid.framework.AppSessionService;
import com.lannora.dictroid.framework.StarredDatabase;
import com.lannora.dictroid.host.AndroidHost;
import com.lannora.dictroid.host.SessionClient;
import com.lannora.dictroid.host.TestDictionary;
import com.lannora.dictroid.manager.DictContainer;
import com.lannora.dictroid.query.WordListDescriptor;
import com.lannora.dictroid.query.WordListQuery;
import com.lannora.dictroid.subject.zh.model.ChineseTerm;
import com.lannora.dictroid.util.FragmentType;
import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.ListTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ListSearchTest {

    @Test
    public void starredAndDownloadedListsShowTheirWordsWithOrWithoutAnEntry() throws Exception {
        AndroidHost.newProcess();
        AndroidHost host = new AndroidHost();
        TestDictionary.install();
        AppSessionService session = SessionClient.bind(host).service;
        DictContainer dict = session.getSettings()
                .findDict(Uri.parse("dictroid:/zh/dict/cccedict"), null);

        // starred from the entry screen: a dictionary word, and one no dictionary knows
        StarredDatabase starred = session.getSubjectDictionary(Language.ZH).getManager();
        // Entry 6 is 学生; its own key is starred, so the list can match it back to the entry.
        // flushPending after each add writes it before the next step.
        starred.addEntryWithValue(dict.findEntry(6).getKey(), "student");
        starred.flushPending();
        // Keeps the two adds apart in time, so the latest-first order below is determined.
        Thread.sleep(5);
        // No ENTRIES row has 猫, so it comes back as a list row without an entry (-1).
        starred.addEntryWithValue(new ChineseTerm("貓", "猫", "mao1"), "cat");
        starred.flushPending();
        // the latest first
        assertEquals(List.of("猫=-1", "学生=6"), words(
                Sessions.run(session, new WordListQuery(starred.getDescription()))));

        // a downloaded list with hanzi only, listed in its own order
        File wls = ListTable.getListFile(Language.ZH, "hsk");
        wls.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(wls, null);
        db.execSQL("CREATE TABLE list(_id INTEGER PRIMARY KEY, key1 TEXT, key2 TEXT)");
        // Rows get _id 1, 2, 3 in insert order, and the results keep that order. 學生/学生 finds entry
        // 6 and 你好 finds entry 1 without any pinyin column.
        db.execSQL("INSERT INTO list(key1, key2) VALUES ('學生', '学生'), ('貓', '猫'),"
                + " ('你好', '你好')");
        db.close();
        List<Entry> hsk = Sessions.run(session, new WordListQuery(
                WordListDescriptor.create(Language.ZH, FragmentType.STATIC, "hsk", 0)));
        assertEquals(List.of("学生=6", "猫=-1", "你好=1"), words(hsk));
    }

    /** Simplified form and dictionary id (-1: a list row without an entry) of each result. */
    private static List<String> words(List<Entry> entries) {
        List<String> words = new ArrayList<>();
        for (Entry e : entries) {
            // For ChainedEntry the id is the dictionary's _id; any other Entry is a list row with
            // no entry behind it.
            words.add(e.getKey().getSecondaryKey() + "="
                    + (e instanceof ChainedEntry ? ((ChainedEntry) e).getId() : -1));
        }
        return words;
    }
}
