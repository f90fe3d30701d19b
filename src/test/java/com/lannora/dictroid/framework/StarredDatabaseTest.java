/*
 * Exercises the starred-words store through the running app: setUp launches it on an AndroidHost
 * with the test dictionary, searches "hao" and takes the StarredDatabase of the session service's
 * current subject. One test stars and unstars the first result from its entry screen and checks
 * the store's count, pending writes and the all-starred list; the other creates a tag, makes it
 * the default, renames it, exports lists to TSV files and deletes it. The helpers drive the UI as
 * a user would: opening the Starred tab, long-pressing lists, picking dialog options and pumping
 * the host's looper between steps.
 */
package com.lannora.dictroid.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;

import com.lannora.dictroid.entry.EntryKey;
import com.lannora.dictroid.host.AndroidHost;
import com.lannora.dictroid.host.HostServices;
import com.lannora.dictroid.host.TestDictionary;
import com.lannora.dictroid.query.WordListDescriptor;
import com.lannora.dictroid.render.ResultsAdapter;
import com.lannora.dictroid.ui.BrowseActivity;
import com.lannora.hanping.app.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

/** Starred words: starring from the entry screen, tags, the default tag and the export. */
@RunWith(RobolectricTestRunner.class)
public class StarredDatabaseTest {

    private AndroidHost host;
    private Activity search;
    /**
     * Taken from the running session service once the search has settled; both tests act on this
     * one store.
     */
    private StarredDatabase starred;
    /**
     * Set only by showStarredTab; null until it runs.
     */
    private TabHost tabs;

    @Before
    public void setUp() {
        AndroidHost.newProcess();
        host = new AndroidHost();
        TestDictionary.install();
        host.launch();
        // Up to a minute for the first start to settle; any startup dialog is dismissed so the
        // search screen takes input.
        search = host.run(60000);
        if (host.dialog() != null) host.dialog().dismiss();
        ((EditText) search.findViewById(R.id.query_edit_text)).setText("hao");
        // Waits for the results for "hao"; the tests expect 好 as the first row and 你好 as the
        // second.
        host.run(20000);
        starred = HostServices.running(AppSessionService.class).getCurrentSubject().getManager();
    }

    private ListView results() {
        return search.findViewById(R.id.ResultsListView);
    }

    /** Opens the first result, taps its star and goes back, as the user does. */
    private void tapStarOfFirstResult() {
        ListView list = results();
        // performItemClick needs a row view; one is built from the adapter so the click does not
        // depend on the list having laid out its children.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getItemIdAtPosition(0));
        Activity browse = host.run(20000);
        assertTrue(String.valueOf(browse), browse instanceof BrowseActivity);
        browse.findViewById(R.id.StarButton).performClick();
        // A down then an up back key, as a key press delivers them, leaves the entry screen; the
        // run below brings the search screen back to the front.
        browse.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        browse.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        host.run(20000);
    }

    @Test
    public void starringOnTheEntryScreenStarsAndUnstarsTheWord() {
        tapStarOfFirstResult();
        // Polled for up to ten seconds, since the host may need several pumps before the store
        // sees the star.
        assertTrue(host.runUntil(() -> starred.getCount() == 1, 10000));
        EntryKey hao = ((ResultsAdapter) results().getAdapter()).getResults().getEntry(0).getKey();
        // addEntry returns a positive id for a word already stored; after unstarring below it
        // returns -1.
        assertTrue(starred.addEntry(hao) > 0);
        // starring a stored word again only touches it; one flush leaves nothing pending
        assertTrue(starred.addEntryWithValue(hao, "好") > 0);
        starred.flushPending();
        assertFalse(starred.hasPendingChanges());
        showStarredTab();
        ListView lists = (ListView) tabs.getCurrentView();
        // Position 0 of the Starred tab's lists is the all-starred list.
        lists.performItemClick(lists.getAdapter().getView(0, null, lists), 0, 0); // all starred
        host.run(20000);
        // Exactly one row: the word starred above, shown with its pinyin.
        assertEquals(1, results().getAdapter().getCount());
        assertTrue(host.screenText(), host.screenText().contains("好 hǎo"));

        tapStarOfFirstResult();
        assertTrue(host.runUntil(() -> starred.getCount() == 0, 10000));
        assertEquals(-1, starred.addEntry(hao));
    }

    @Test
    public void tagsAndTheDefaultTagThenRenameExportAndDeleteFromTheStarredTab() throws Exception {
        // Starred and tagged as the entry screen's tag dialog does it.
        ResultsAdapter shown = (ResultsAdapter) results().getAdapter();
        EntryKey hao = shown.getResults().getEntry(0).getKey();
        EntryKey nihao = shown.getResults().getEntry(1).getKey();
        // 0 here, before the flush, where a stored word gives a positive id: the new star stays
        // pending until flushPending writes it.
        assertEquals(0, starred.addEntryWithValue(hao, "好"));
        starred.flushPending();
        long haoId = starred.addEntry(hao);
        long tag = starred.createTag("hsk1");
        // Creating a tag name that exists returns the same id instead of a second tag.
        assertEquals(tag, starred.createTag("hsk1"));
        starred.setTags(haoId, Collections.singleton(tag));
        starred.setDefaultTagId(tag);
        starred.addEntryWithValue(nihao, "你好");
        starred.flushPending(); // the default tag goes onto the newly starred word
        // counts joins each list's position field; getTagList(false) reports two lists with 2 each
        // here, and after the tag is deleted only one remains.
        assertEquals("[2, 2]", counts(starred.getTagList(false)));

        showStarredTab();
        // Long-presses list 1, the hsk1 tag, and picks option 0, Rename.
        tagMenu(1, 0); // Rename
        AlertDialog rename = (AlertDialog) host.dialog();
        EditText name = find(rename.getWindow().getDecorView(), EditText.class);
        Button ok = rename.getButton(AlertDialog.BUTTON_POSITIVE);
        name.setText("HSK1");
        // The name field lower-cases what is typed, so "HSK1" reads back as the taken name and OK
        // stays disabled.
        assertEquals("hsk1", name.getText().toString());
        assertFalse(ok.isEnabled()); // the name is taken
        name.setText("hsk2");
        assertTrue(ok.isEnabled());
        ok.performClick();
        pump();
        assertEquals("hsk2", starred.getTagName(tag));
        // getTagId returns -1 for a name no tag holds, so the old name is free after the rename.
        assertEquals(-1, starred.getTagId("hsk1"));

        // Exports land on external storage, which the host mounts with free space registered.
        File card = Environment.getExternalStorageDirectory();
        // Option 2 of the tag's menu exports it; the file name carries the language and the new
        // tag name.
        List<String> lines = export(1, 2, new File(card, "starred_zh_hsk2.tsv"));
        assertEquals(2, lines.size());
        // Four tab-separated fields per line; for 好 the third is the numbered pinyin hao3.
        assertTrue(String.valueOf(lines), lines.contains("好\t好\thao3\t好"));
        assertTrue(String.valueOf(lines), lines.contains("你好\t你好\tni3 hao3\t你好"));
        // Option 0 on list 0 exports every starred word; with both words tagged it yields the same
        // sorted lines.
        assertEquals(lines, export(0, 0, new File(card, "starred_zh.tsv"))); // all starred

        tagMenu(1, 1); // Delete, confirmed
        ((AlertDialog) host.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        pump();
        // Deleting the default tag clears the default too: the id reads -1 and the defaultTagId
        // preference is removed.
        assertEquals(-1, starred.getDefaultTagId());
        assertFalse(HostServices.running(AppSessionService.class).getAppConfig().prefs
                .contains("defaultTagId"));
        assertEquals("[2]", counts(starred.getTagList(false)));
        // Only the all-starred list is left in the tab after the delete.
        assertEquals(1, ((ListView) tabs.getCurrentView()).getAdapter().getCount());
    }

    /** Clears the search and shows the Starred tab, as the user does. */
    private void showStarredTab() {
        search.findViewById(R.id.query_action_clear_text).performClick();
        // Three seconds lets the cleared search settle before the tab host is looked up.
        host.run(3000);
        tabs = search.findViewById(android.R.id.tabhost);
        tabs.setCurrentTab(1);
        host.run(3000);
    }

    /** Long-presses a list of the Starred tab and picks an option of its menu. */
    private void tagMenu(int list, int option) {
        ListView lists = (ListView) tabs.getCurrentView();
        // Called with a null view and id 0, so only the position picks the list.
        lists.getOnItemLongClickListener().onItemLongClick(lists, null, list, 0);
        // One pump so the long-press menu is showing before an option of it is clicked by position
        // alone.
        pump();
        ((AlertDialog) host.dialog()).getListView().performItemClick(null, option, 0);
        pump();
    }

    private void pump() {
        // A check that holds at once: runUntil pumps the looper and activity steps once and
        // returns, without run()'s two-second settle.
        host.runUntil(() -> true, 0);
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Depth-first, parent before children; returns the first match or null, so with several
        // views of the type the first in tree order wins.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String counts(List<WordListDescriptor> lists) {
        StringBuilder s = new StringBuilder("[");
        // The separator goes in only once something follows the bracket: two lists give "[2, 2]",
        // none gives "[]".
        for (WordListDescriptor list : lists) s.append(s.length() > 1 ? ", " : "").append(list.position);
        return s.append(']').toString();
    }

    /** Exports a list through its menu and confirmation, waits for the toast, reads the file. */
    private List<String> export(int list, int option, File file) throws Exception {
        // Clears earlier toasts so the wait below cannot match the one from a previous export.
        ShadowToast.reset();
        tagMenu(list, option);
        ((AlertDialog) host.dialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // The export is confirmed with the dialog's neutral button; the awaited toast names the
        // file's path, so the file is read only after the app reports it written.
        String toast = host.app().getString(R.string.exported_to_X, file.getPath());
        assertTrue(host.runUntil(() -> toast.equals(ShadowToast.getTextOfLatestToast()), 10000));
        List<String> lines = Files.readAllLines(file.toPath());
        // Sorted so lists from different exports compare equal whatever order the rows were
        // written in.
        Collections.sort(lines);
        return lines;
    }
}
