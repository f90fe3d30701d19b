package com.lannora.dictroid.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.lannora.dictroid.manager.DictUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** A typed query as the query languages parse it, and the patterns built from it. */
@RunWith(RobolectricTestRunner.class)
public class QueryParsingTest {

    @Test
    public void typedTextParsesIntoHanziPinyinAndEnglishForms() {
        // Hanzi: spaces and other letters go, an inner run of them becomes an ellipsis.
        Query hanzi = Languages.CHINESE.createQuery("你 好a");
        assertEquals("你好", hanzi.normalizedStr);
        assertTrue(hanzi.isMultiWord());
        assertEquals("你\u2026好", Languages.CHINESE.createQuery("你a好").normalizedStr);
        assertNull(Languages.CHINESE.createQuery("abc"));
        String forty = new String(new char[40]).replace('\0', '字');
        assertEquals(forty.substring(0, 32), Languages.CHINESE.createQuery(forty).normalizedStr);

        // Pinyin with tone digits, and without: the split with the fewest syllables is its key.
        PinyinIndexEntry toned = (PinyinIndexEntry) Languages.DEFAULT_LANG.createQuery("Ni3 Hao3!");
        assertEquals("ni3,hao3", toned.normalizedStr);
        assertTrue(toned.isMultiWord());
        PinyinIndexEntry plain = (PinyinIndexEntry) Languages.DEFAULT_LANG.createQuery("nihao");
        assertEquals("ni0,hao0", plain.normalizedStr);
        assertTrue(plain.forwardForms.containsAll(Arrays.asList("ni0,hao0", "ni0,ha0,o0")));
        assertEquals("xian0", Languages.DEFAULT_LANG.createQuery("xian").normalizedStr);
        assertEquals("xi0,an0", Languages.DEFAULT_LANG.createQuery("xi'an").normalizedStr);
        assertEquals("lv4", Languages.DEFAULT_LANG.createQuery("lv4").normalizedStr);
        // Leading blanks are dropped; two one-letter syllables side by side are no split.
        assertEquals("ni0", Languages.DEFAULT_LANG.createQuery("  ni").normalizedStr);
        assertEquals(new HashSet<>(Arrays.asList("an0")),
                ((PinyinIndexEntry) Languages.DEFAULT_LANG.createQuery("an")).forwardForms);
        assertTrue(((PinyinIndexEntry) Languages.DEFAULT_LANG.createQuery("qwrt")).hasNoSyllables());
        assertTrue(PinyinUtils.hasSyllableMatch("  ni", true));
        assertFalse(PinyinUtils.hasSyllableMatch("hello", true));

        // English: lower case, accents off, punctuation to spaces, a leading stop word apart.
        ReadingQuery english = (ReadingQuery) Languages.ENGLISH.createQuery("To Be, or not");
        assertEquals("or not", english.normalizedStr);
        assertEquals("to be ", english.reading);
        assertEquals("cafe", Languages.ENGLISH.createQuery("Café").normalizedStr);
        assertEquals("to ", Languages.ENGLISH.createQuery("To ").normalizedStr);
        assertEquals(Languages.ENGLISH, Languages.forCode("en_p"));
    }

    /** The suffix, infix and spread entries of the search screen's custom-search menu. */
    @Test
    public void customSearchFormsAsTheMenuOffersThem() {
        assertArrayEquals(new String[] {"*你好", "*你好*", "*你*好*"}, menuForms(Languages.CHINESE, "你好"));
        assertArrayEquals(new String[] {"*red apple", "*red apple*", "*red*apple*"},
                menuForms(Languages.ENGLISH, "red apple"));
        assertArrayEquals(new String[] {"*ni3hao3", "*ni3hao3*", "*ni3*hao3*"},
                menuForms(Languages.DEFAULT_LANG, "ni3 hao3"));
    }

    private static String[] menuForms(Language lang, String text) {
        Query query = lang.createQuery(text);
        List<String> forms = new ArrayList<>();
        for (MatchMode mode : new MatchMode[] {MatchMode.SUFFIX, MatchMode.INFIX, MatchMode.SPREAD}) {
            forms.add(query.lang.normalize(query.normalizedStr, false, mode, true));
        }
        return forms.toArray(new String[0]);
    }

    /** '*' and '#' as the query builders turn them into GLOB and LIKE, run on SQLite. */
    @Test
    public void wildcardsBecomeGlobAndLikeWithTheirEscapes() {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE t(k TEXT)");
        for (String k : new String[] {" ni3 hao3 ", " ni2 hao3 ", " ni3 ", "a?b", "axb", "a*b",
                "a[1]", "O'Neil"}) {
            db.execSQL("INSERT INTO t VALUES (?)", new Object[] {k});
        }
        assertEquals("[ ni2 hao3 ,  ni3 hao3 ]", keys(db, "k" + DictUtils.toSqlClause(" ni# hao3 ")));
        assertEquals("[a?b]", keys(db, "k" + DictUtils.toSqlClause("a?*")));
        assertEquals("[a[1]]", keys(db, "k" + DictUtils.toSqlClause("a[*")));
        assertEquals("[O'Neil]", keys(db, "k" + DictUtils.toSqlClause("O'Nei#")));
        assertEquals("[a[1]]", keys(db, "k" + DictUtils.toSqlClause("a[1]")));
        // A prefix of several keys (KeySetQuery): its own '*' is literal, '#' one character.
        assertEquals("[a*b]", keys(db, "k GLOB " + DatabaseUtils.sqlEscapeString(MatchMode.escapeGlob("a*") + "*")));
        // The description LIKE (DescriptionQueryBuilder): '*' any run, '#' one character.
        assertEquals("[O'Neil]", keys(db, "k LIKE '" + MatchMode.escapeLike("*o'ne#l*") + "'"));
        db.close();
    }

    private static String keys(SQLiteDatabase db, String where) {
        List<String> found = new ArrayList<>();
        try (Cursor c = db.rawQuery("SELECT k FROM t WHERE " + where + " ORDER BY k", null)) {
            while (c.moveToNext()) found.add(c.getString(0));
        }
        return found.toString();
    }
}
