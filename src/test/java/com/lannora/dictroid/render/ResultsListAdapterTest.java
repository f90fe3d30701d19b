/*
 * Drives the real search screen. launch installs TestDictionary, alters it, starts the app in a
 * fresh process and closes any welcome dialog. search types into the query field, lets the host
 * run and returns the list's adapter. row builds a row through adapter.getView with the ListView
 * as parent, and bold reduces a row to its text and its bold parts. The tests cover query
 * highlighting, header rows for unknown text and for no matches, and the loading footer that
 * fetches results page by page.
 */
package com.lannora.dictroid.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lannora.dictroid.host.AndroidHost;
import com.lannora.dictroid.host.TestDictionary;
import com.lannora.hanping.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The rows of the search screen's results list: entries, highlights, headers, loading footer. */
@RunWith(RobolectricTestRunner.class)
public class ResultsListAdapterTest {

    private AndroidHost host;

    /** Launches the app on a dictionary altered by the given SQL, past its welcome dialog. */
    private void launch(String... sql) {
        AndroidHost.newProcess();
        File dict = TestDictionary.install();
        // With no statements, as in launch(), nothing runs. The file is altered before the host is
        // made and launched, so the app opens the altered dictionary.
        TestDictionary.alter(dict, sql);
        host = new AndroidHost();
        host.launch();
        host.run(60000);
        if (host.dialog() != null) host.dialog().dismiss();
    }

    /** Types the query and returns the results list's adapter once the list has settled. */
    private ResultsListAdapter search(String query) {
        ((EditText) host.top().findViewById(R.id.query_edit_text)).setText(query);
        // Up to 20000 ms for the typed query to be searched and the list to settle before the
        // adapter is read.
        host.run(20000);
        return (ResultsListAdapter) list().getAdapter();
    }

    private ListView list() {
        return host.top().findViewById(R.id.ResultsListView);
    }

    private View row(ResultsListAdapter adapter, int position) {
        // A null convertView makes the adapter build a new row each time instead of reusing one.
        return adapter.getView(position, null, list());
    }

    /** A result row's text, and the parts of it in bold. */
    private static List<String> bold(View row) {
        CharSequence text = ((TextView) row).getText();
        List<String> bold = new ArrayList<>();
        bold.add(text.toString());
        // Plain text has no spans, so the list holds only the full text.
        if (!(text instanceof Spanned)) return bold;
        for (StyleSpan span : ((Spanned) text).getSpans(0, text.length(), StyleSpan.class)) {
            // StyleSpan also marks italics; only bold ones count. The parts are added in the order
            // getSpans returns them.
            if (span.getStyle() == Typeface.BOLD) {
                bold.add(text.subSequence(((Spanned) text).getSpanStart(span),
                        ((Spanned) text).getSpanEnd(span)).toString());
            }
        }
        return bold;
    }

    @Test
    public void rowsShowDetailThenHeadlineWithTheQueryInBold() {
        // The changed description adds a second 中国, inside 中国人. The expected list has exactly one
        // bold part, the headword, so the senses are not highlighted.
        launch("UPDATE entries SET description='/China/see 中国人/' WHERE _id=2");
        ResultsListAdapter results = search("中国*");
        assertEquals(List.of("中国 zhōng guó\n» China • see 中国人", "中国"), bold(row(results, 0)));
        // 中# lists 中国 (2) and 中文 (5). Only the first row has a bold part; the 中文 row has none.
        results = search("中#");
        assertEquals(2, results.getCount());
        assertEquals(List.of("中国 zhōng guó\n» China • see 中国人", "中国"), bold(row(results, 0)));
        assertEquals(List.of("中文 zhōng wén\n» Chinese language"), bold(row(results, 1)));
        // pinyin and English are not highlighted in this Chinese-English dictionary
        results = search("hao*");
        assertEquals(List.of("好 hǎo\n» good • well"), bold(row(results, 0)));
        assertEquals(List.of("你好 nǐ hǎo\n» hello • hi"), bold(row(results, 1)));
    }

    @Test
    public void headersForTextNotInTheDictionaryAndForNoMatches() {
        launch();
        // 鳥 is in no entry: a single header row shows the text and the not_in_dictionary message,
        // and isEnabled false keeps it from being selected.
        ResultsListAdapter results = search("鳥");
        assertEquals(1, results.getCount());
        View header = row(results, 0);
        assertEquals("鳥", ((TextView) header.findViewById(R.id.HanziTextView)).getText().toString());
        assertEquals(host.app().getString(R.string.not_in_dictionary),
                ((TextView) header.findViewById(R.id.MessageTextView)).getText().toString());
        assertFalse(results.isEnabled(0));

        // With nothing to echo back, the hanzi view is hidden and only the no_matches message
        // shows.
        results = search("xyzzy");
        header = row(results, 0);
        assertEquals(View.GONE, header.findViewById(R.id.HanziTextView).getVisibility());
        assertEquals(host.app().getString(R.string.no_matches),
                ((TextView) header.findViewById(R.id.MessageTextView)).getText().toString());
    }

    @Test
    public void loadingFooterAsksForMoreUntilAllAreListed() {
        // Two statements per added entry: 40 entries with ids 100 to 139, each with a "good" row
        // in description_index. With entry 3, "good" matches 41 entries, and the added ones have
        // priority 5, below all seven originals.
        String[] sql = new String[80];
        for (int i = 0; i < 40; i++) {
            sql[2 * i] = "INSERT INTO entries VALUES (" + (100 + i) + ", '好" + i + "', '好" + i
                    + "', ' hao3 ', '/good " + i + "/', 5)";
            sql[2 * i + 1] = "INSERT INTO description_index VALUES (" + (100 + i)
                    + ", 'good', ' hao3 ')";
        }
        launch(sql);
        ResultsListAdapter results = search("good");
        // One row is the footer. At least one result but not all 41 are listed at first.
        int listed = results.getCount() - 1;
        assertTrue(String.valueOf(listed), listed > 0 && listed < 41);
        // Each round binds the footer row, then waits for the count to change. Once all 41 are
        // listed the footer is gone, so the count is exactly 41 and the loop ends.
        while (results.getCount() != 41) {
            // the list binds the footer, a progress row, as it scrolls into view: more come, or
            // with all listed the footer goes
            View footer = row(results, results.getCount() - 1);
            assertTrue(((ViewGroup) footer).getChildAt(0) instanceof ProgressBar);
            int before = results.getCount();
            assertTrue(host.runUntil(() -> results.getCount() != before, 20000));
        }
        assertEquals(41, results.getCount());
        // Position 40, the last row, is a result, not the footer.
        assertTrue(bold(row(results, 40)).get(0).contains("good"));
    }
}
