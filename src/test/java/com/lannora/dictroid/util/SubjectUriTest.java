/*
 * Tests round trips of dictroid: URIs: builder methods create search, home, dictionary, word,
 * entry, word-list and stream URIs, and UriParser turns them back into query objects that are
 * compared by equals. The second test parses a list URI while the default locale is Turkish, where
 * lowercasing turns "I" into a dotless i, so the list key must still match. It also checks that a
 * word URI whose match type is unknown parses with the DEFAULT match type.
 */
package com.lannora.dictroid.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.net.Uri;

import com.lannora.dictroid.audio.Languages;
import com.lannora.dictroid.query.MatchType;
import com.lannora.dictroid.query.TextQuery;
import com.lannora.dictroid.query.TypedLookup;
import com.lannora.dictroid.query.WordListDescriptor;
import com.lannora.dictroid.query.WordListQuery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

/** The app's dictroid: uris, built by SubjectUriBuilder and read back by UriParser. */
@RunWith(RobolectricTestRunner.class)
public class SubjectUriTest {

    @Test
    public void dictroidUrisRoundTrip() {
        Context app = RuntimeEnvironment.getApplication();
        // The space in the search text is encoded as %20, and the language becomes the lang query
        // parameter.
        Uri search = SubjectUriBuilder.buildSearchUri("ni hao", Languages.DEFAULT_LANG, app);
        assertEquals("dictroid:/zh/app?search=ni%20hao&lang=zh-Latn-pinyin", search.toString());
        assertEquals(new TextQuery("ni hao", Languages.DEFAULT_LANG, null), UriParser.parseUri(search));
        // The home intent's data parses as an empty text query.
        assertEquals(new TextQuery(""),
                UriParser.parseUri(SubjectUriBuilder.createHomeIntent(app).getData()));

        SubjectUriBuilder zh = Language.ZH.getSubject();
        Uri dict = zh.getDictUri("cccedict");
        assertEquals("dictroid:/zh/dict/cccedict", dict.toString());
        // Without a dictionary the lookup is over the whole language; the reading is a second term
        // next to the headword.
        Uri words = zh.buildWordUri(MatchType.INVERSE_PREFIX, null, "你好", "ni3 hao3");
        assertEquals(new TypedLookup(Language.ZH, MatchType.INVERSE_PREFIX, "你好", "ni3 hao3"),
                UriParser.parseUri(words));
        assertEquals(new TypedLookup(dict, MatchType.DEFAULT, "好"),
                UriParser.parseUri(zh.buildWordUri(MatchType.DEFAULT, dict, "好")));

        // Appends entry id 42, which parseEntryUri separates again as a long next to the
        // dictionary URI.
        Uri entry = SubjectUriBuilder.appendId(dict, 42);
        assertEquals(Pair2.of(dict, 42L), UriParser.parseEntryUri(entry));
        // Normalising drops the entry id, the query and the fragment, leaving the dictionary URI.
        assertEquals(dict, UriParser.normalizeDictUri(Uri.parse(entry + "?word=x#3")));
        // A URI in the legacy scheme with the language given maps to the same dictionary URI.
        assertEquals(dict, UriParser.parseLegacyUri("dictroiddict://old/cccedict", Language.ZH));

        WordListDescriptor list = WordListDescriptor.create(Language.ZH, FragmentType.STATIC, "HSK1", -1);
        // The name "HSK1" is lowercased in the URI path and in the key.
        assertEquals("dictroid:/zh/list/static/hsk1", list.uri.toString());
        WordListQuery parsed = (WordListQuery) UriParser.parseUri(list.uri);
        assertEquals(new WordListQuery(list), parsed);
        assertEquals("hsk1", parsed.wordList.key);
        // A name that is only blank gives no URI.
        assertNull(zh.getWordListUri(FragmentType.STATIC, " "));

        // The stream id goes into the path and the second value into the fragment.
        assertEquals("dictroid:/zh/app/stream/7#120",
                SubjectUriBuilder.getStreamUri(7, 120, app).toString());
        assertEquals(zh, SubjectUriBuilder.forUri(entry));
    }

    @Test
    public void listUrisParseInATurkishLocaleAndAnUnknownMatchTypeIsTheDefault() {
        // Both URIs are built before the locale changes, so only parsing runs under Turkish.
        WordListDescriptor list = WordListDescriptor.create(Language.ZH, FragmentType.STATIC, "HSK1", -1);
        Uri words = Language.ZH.getSubject().buildWordUri(MatchType.INVERSE_PREFIX, null, "好");
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            assertEquals(new WordListQuery(list), UriParser.parseUri(list.uri));
        } finally {
            Locale.setDefault(locale);
        }
        // Replacing the match-type text "inverse_prefix" with an unknown value must still parse,
        // with the DEFAULT match type.
        assertEquals(new TypedLookup(Language.ZH, MatchType.DEFAULT, "好"),
                UriParser.parseUri(Uri.parse(words.toString().replace("inverse_prefix", "newer"))));
    }
}
