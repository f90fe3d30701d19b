/*
 * Drives the search screen by typing into its query field, then reads the results list and the
 * screen text. setUp gives each test a new process, the test dictionary and a launched search
 * screen with any startup dialog dismissed. The first test covers result order, the no-matches
 * text, an error from a dropped table and a later query that still lists results. The second reads
 * the runner's unfinished stream before the main looper runs, replaces the query, and checks that
 * the old stream is done. It also checks that the old query appears neither in the list nor in the
 * stored keys.
 */
package com.lannora.dictroid.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import com.lannora.dictroid.host.AndroidHost;
import com.lannora.dictroid.host.HostServices;
import com.lannora.dictroid.host.TestDictionary;
import com.lannora.dictroid.render.ResultsAdapter;
import com.lannora.dictroid.results.ResultSource;
import com.lannora.dictroid.ui.SearchActivity;
import com.lannora.dictroid.ui.SearchController;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.Language;
import com.lannora.hanping.app.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Typed queries run on the query runner's thread and reach the results list. */
@RunWith(RobolectricTestRunner.class)
public class QueryRunnerTest {

    private AndroidHost host;
    private Activity search;

    @Before
    public void setUp() {
        AndroidHost.newProcess();
        host = new AndroidHost();
        TestDictionary.install();
        host.launch();
        search = host.run(60000);
        if (host.dialog() != null) host.dialog().dismiss();
    }

    private void type(String text) {
        ((EditText) search.findViewById(R.id.query_edit_text)).setText(text);
    }

    private ResultSource shownResults() {
        // Reads the ResultSource behind the adapter of ResultsListView, the results the screen now
        // shows.
        ListView list = search.findViewById(R.id.ResultsListView);
        return ((ResultsAdapter) list.getAdapter()).getResults();
    }

    @Test
    public void typedQueriesListTheirResultsNoneOrTheirError() {
        type("hao");
        host.run(20000);
        String screen = host.screenText();
        int hao = screen.indexOf("好 hǎo");
        // 好 hǎo must appear before 你好 nǐ hǎo, so the single character ranks first.
        assertTrue(screen, hao >= 0 && hao < screen.indexOf("你好 nǐ hǎo"));
        ResultSource results = shownResults();
        assertTrue(results.isFinished());
        // hao gives two results, the list is finished, and 好 is the first key.
        assertEquals(2, results.getCount());
        assertEquals("好", results.getEntry(0).getKey().getPrimaryKey());
        type("zzzq");
        host.run(20000);
        // A query with no entries ends the screen text with the no-matches string.
        assertTrue(host.screenText(),
                host.screenText().endsWith(host.app().getString(R.string.no_matches)));

        // A query that fails shows its error; the runner goes on with the next one.
        TestDictionary.alter(AppUtils.getDictFile(Language.ZH, "cccedict"),
                "DROP TABLE description_index");
        type("student");
        host.run(20000);
        // The shown error is error_X filled with SQLite's no such table text.
        assertTrue(host.screenText(), host.screenText().contains(
                host.app().getString(R.string.error_X, "no such table")));
        type("好");
        host.run(20000);
        // The next query, in hanzi, lists 好 hǎo again.
        assertTrue(host.screenText(), host.screenText().contains("好 hǎo"));
    }

    @Test
    public void queryReplacedBeforeItsResultsShowIsDropped() throws Exception {
        // The search screen's own runner, read from its controller.
        java.lang.reflect.Field field = SearchActivity.class.getDeclaredField("searchContext");
        // searchContext is private on SearchActivity, so reflection has to open it.
        field.setAccessible(true);
        QueryRunner runner = ((SearchController) field.get(search)).getAdapterHost();
        type("hao");
        // The runner starts "hao" and waits for the screen to ask for its results; the main
        // looper has not run, so the screen has not been told yet.
        long end = System.currentTimeMillis() + 20000;
        while (runner.currentStream == null && System.currentTimeMillis() < end) Thread.sleep(10);
        // The stream for hao is captured while it is still unfinished.
        ResultSource replaced = runner.currentStream;
        assertFalse(replaced.isFinished());
        type("china");
        host.run(20000);

        // Replacing the query marks the old stream done, and only the single result for china is
        // shown.
        assertTrue(replaced.isDone());
        String screen = host.screenText();
        assertTrue(screen, screen.contains("中国 zhōng guó"));
        assertFalse(screen, screen.contains("好"));
        assertEquals(1, shownResults().getCount());
        List keys = HostServices.running(AppSessionService.class).getPrefs().getKeys();
        // The session's stored keys hold china but not hao, so a dropped query is not kept.
        assertTrue(String.valueOf(keys), keys.contains("china"));
        assertFalse(String.valueOf(keys), keys.contains("hao"));
    }
}
