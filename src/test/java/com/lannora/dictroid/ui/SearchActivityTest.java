/*
 * Drives the search screen end to end under Robolectric through an AndroidHost, checking results
 * that the rows helper reads back as text, with one row per " | "-separated part. Every test puts
 * the test dictionary in place and starts a new process before the search screen exists. The
 * helpers share the host, search and box fields. Only launch and open set search and box, so every
 * other helper needs one of them to have run first. The acting helpers (type, click, pick, tab,
 * back) each end by letting the host run, so the assertion that follows sees the screen after the
 * app has reacted.
 */
package com.lannora.dictroid.ui;

import static com.lannora.dictroid.host.AndroidHost.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.ads.AdView;
import com.lannora.dictroid.host.AndroidHost;
import com.lannora.dictroid.host.TestDictionary;
import com.lannora.hanping.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The search screen's jobs, run through the app as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    /**
     * Built once per test instance and reused by every later launch in the same test, so
     * preferences and files written by one launch are still there for the next.
     */
    private AndroidHost host;
    /**
     * Reassigned on each launch, because a new process gives a new activity object.
     */
    private SearchActivity search;
    private EditText box;

    /** A new app process on a device with the dictionary: launched to its search screen. */
    private void launch() {
        // Tests that build the host themselves before launching, to set up a clipboard or a file
        // first, skip this branch and keep their prepared host.
        if (host == null) {
            TestDictionary.install();
            host = new AndroidHost();
        }
        // Starting a new process before each launch makes every launch a cold start, which the
        // restore, clipboard and ads tests depend on.
        AndroidHost.newProcess();
        host.launch();
        host.run(60000);
        // The cast holds because the launched activity is itself the search screen once startup
        // has run, as the first test checks.
        search = (SearchActivity) host.top();
        box = search.findViewById(R.id.query_edit_text);
    }

    /** Launches and closes the first-run welcome. */
    private void open() {
        launch();
        // Assumes a dialog is showing, which holds only on a first run, so open is called at most
        // once per test and before anything else.
        host.dialog().dismiss();
    }

    /** Leaves the app with its search screen finished. */
    private void quit() {
        // Running after finish lets the app complete its leaving work before the next launch, such
        // as recording when back was pressed.
        search.finish();
        host.run(10000);
    }

    /**
     * Setting the text alone starts a search, with no key or action needed. An empty string
     * returns the screen to its quick panel.
     */
    private String type(String text) {
        box.setText(text);
        host.run(20000);
        return rows(search.findViewById(R.id.ResultsListView));
    }

    /**
     * performItemClick needs a row view, a position and an id, so all three come from the adapter.
     * The view is a freshly made row, not an on-screen child.
     */
    private void click(ListView list, int position) {
        ListAdapter adapter = list.getAdapter();
        list.performItemClick(adapter.getView(position, null, list), position,
                adapter.getItemId(position));
        host.run(20000);
    }

    /** Clicks the row with the given text in the front dialog's list. */
    private void pick(String title) {
        ListView list = ((AlertDialog) host.dialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                click(list, i);
                return;
            }
        }
        throw new AssertionError(title + " not in " + dialogRows());
    }

    /**
     * Reads the labels of the front dialog, which must be an AlertDialog with a list. With no
     * dialog, getListView fails on null, so callers that may have none check host.dialog() first.
     */
    private List<String> dialogRows() {
        ListAdapter adapter = ((AlertDialog) host.dialog()).getListView().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) titles.add(String.valueOf(adapter.getItem(i)));
        return titles;
    }

    /**
     * Uses the enum's ordinal as the tab index, so QuicksTab's order must match the order of the
     * tab widget's children.
     */
    private ListView tab(QuicksTab tab) {
        QuicksView quicks = search.findViewById(R.id.quicks_view);
        quicks.tabHost.getTabWidget().getChildTabViewAt(tab.ordinal()).performClick();
        host.run(5000);
        return (ListView) quicks.tabHost.getCurrentView();
    }

    /**
     * 0 is the results list, shown while there is a query, and 1 is the quick panel, shown when
     * the box is empty, as the typing tests show.
     */
    private int body() {
        return ((ViewFlipper) search.findViewById(R.id.search_body_flipper)).getDisplayedChild();
    }

    /**
     * Sends both key-down and key-up, as a real press does, so the activity sees a complete back
     * press whichever event it acts on.
     */
    private void back() {
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        host.run(5000);
    }

    private String string(int id, Object... args) {
        return host.app().getString(id, args);
    }

    @Test
    public void startsThroughSplashToSearchScreenWithWelcome() {
        TestDictionary.install();
        host = new AndroidHost();
        AndroidHost.newProcess();
        Activity first = host.launch();
        assertNull(first.findViewById(R.id.query_edit_text));
        assertTrue(host.screenText().contains(string(R.string.app_name_generic)));

        host.run(60000);
        // The same activity object is on top after startup, so the splash belongs to the search
        // activity itself rather than to a separate screen.
        assertEquals(first, host.top());
        search = (SearchActivity) first;
        assertNotNull(search.findViewById(R.id.query_edit_text));
        // Child 1 is the quick panel, since the box starts empty.
        assertEquals(1, body());
        assertEquals(QuicksTab.SEARCH, ((QuicksView) search.findViewById(R.id.quicks_view))
                .getCurrentTab());
        assertTrue(host.screenText().contains(string(R.string.welcome_msg_lite)));
        // no recognizer on this device: no voice or OCR buttons
        assertEquals(View.GONE, search.findViewById(R.id.query_action_voice_recog).getVisibility());
        assertEquals(View.GONE, search.findViewById(R.id.query_action_ocr_recog).getVisibility());
    }

    @Test
    public void typeToSearchByHanziPinyinAndEnglishWithHeaders() {
        open();
        TextView lang = search.findViewById(R.id.query_lang_text_view);
        // A hanzi query hides the language label, because nothing about its language is in doubt.
        assertEquals("中国 zhōng guó » China", type("中国"));
        assertEquals(0, body());
        assertEquals(View.GONE, lang.getVisibility());

        // A Latin query that reads as pinyin shows the label so the user can switch how it is
        // read. Here "hao" finds one word directly and one containing it.
        assertEquals("好 hǎo » good • well | 你好 nǐ hǎo » hello • hi", type("hao"));
        assertEquals(View.VISIBLE, lang.getVisibility());
        assertEquals("pin1yin1", lang.getText().toString());

        assertEquals("好 hǎo » good • well", type("good"));
        // a soft keyboard's action comes without a key event and changes nothing
        box.onEditorAction(EditorInfo.IME_NULL);
        host.run(5000);
        assertEquals("好 hǎo » good • well", rows(search.findViewById(R.id.ResultsListView)));
        // a hanzi query that only longer words answer
        assertEquals("文 not in dictionary | 中文 zhōng wén » Chinese language", type("文"));
        // A query with no hit gives a single "No matches" row rather than an empty list.
        assertEquals("No matches", type("xyzzy"));

        // Emptying the box flips the body back to the quick panel.
        type("");
        assertEquals(1, body());
    }

    @Test
    public void customSearchMenuPutsTheChosenFormIntoTheBox() {
        open();
        type("中国");
        // The custom-search entry lives in the query box's context menu, which opens a second list
        // dialog.
        box.showContextMenu();
        host.run(5000);
        pick(string(R.string.custom_search));
        // A hanzi query is offered as typed, with a leading star, with stars at both ends, and
        // with stars around each character.
        assertEquals(Arrays.asList("中国", "*中国", "*中国*", "*中*国*"), dialogRows());
        pick("*中*国*");
        // The chosen form replaces the box text and is searched at once, still finding the one
        // word.
        assertEquals("*中*国*", box.getText().toString());
        assertEquals("中国 zhōng guó » China", rows(search.findViewById(R.id.ResultsListView)));

        // no pinyin or hanzi and no dictionary word: offered as English
        type("xq");
        box.showContextMenu();
        host.run(5000);
        pick(string(R.string.custom_search));
        // For a Latin query the per-character form is left out, giving three choices instead of
        // four.
        assertEquals(Arrays.asList("xq", "*xq", "*xq*"), dialogRows());
        host.dialog().dismiss();

        // For this 26-letter query the custom-search entry must be absent. There may be no dialog
        // at all, so the assertion checks for null before reading rows.
        type("abcdefghijklmnopqrstuvwxyz");
        box.showContextMenu();
        host.run(5000);
        assertFalse(host.dialog() != null
                && dialogRows().contains(string(R.string.custom_search)));
    }

    @Test
    public void languageLabelCyclesTheQueryLanguage() {
        open();
        TextView lang = search.findViewById(R.id.query_lang_text_view);
        type("hao");
        // Each click moves to the next reading of the query. Read as English, "hao" finds nothing,
        // and a second click returns it to pinyin.
        lang.performClick();
        host.run(20000);
        assertEquals("english", lang.getText().toString());
        assertEquals("No matches", rows(search.findViewById(R.id.ResultsListView)));
        lang.performClick();
        host.run(20000);
        assertEquals("pin1yin1", lang.getText().toString());
        assertTrue(rows(search.findViewById(R.id.ResultsListView)).startsWith("好 hǎo"));
        // one subject only: the subject button does nothing
        assertFalse(search.findViewById(R.id.query_action_dict).isClickable());
    }

    @Test
    public void openingAResultShowsItsEntry() {
        open();
        type("hao");
        // Row 1 of the "hao" results is the two-character word, so its entry screen lists both
        // syllables and both senses.
        click(search.findViewById(R.id.ResultsListView), 1);
        assertEquals(BrowseActivity.class, host.top().getClass());
        assertTrue(host.screenText(), host.screenText().contains("你\nnǐ\n好\nhǎo\n• hello\n• hi"));
        host.top().finish();
        host.run(20000);
        // Finishing the entry screen returns to the same search activity instead of a new one.
        assertEquals(search, host.top());
    }

    @Test
    public void historyTabSearchesAndRemovesEntries() {
        open();
        type("hao");
        type("xyzzy");
        type("");
        // The history tab reads from the quick panel, so the box is emptied first to show it.
        ListView history = tab(QuicksTab.SEARCH);
        // "hao" had results, "xyzzy" none: only the first is recorded
        assertTrue(rows(history), rows(history).startsWith("hao Remove | hello Remove"));
        assertFalse(rows(history).contains("xyzzy"));

        // Row 1 is "hello". Tapping a history row puts its text back in the box and searches it.
        click(history, 1);
        assertEquals("hello", box.getText().toString());
        assertEquals("你好 nǐ hǎo » hello • hi", rows(search.findViewById(R.id.ResultsListView)));

        search.findViewById(R.id.query_action_clear_text).performClick();
        host.run(5000);
        assertEquals("", box.getText().toString());
        history = tab(QuicksTab.SEARCH);
        // After "hello" was searched again it leads the list, so history runs from most recent to
        // oldest.
        assertTrue(rows(history).startsWith("hello Remove | hao Remove"));
        // getChildAt(0) is the first laid-out row, which is "hello" here. Its own remove button
        // drops only that entry.
        history.getChildAt(0).findViewById(R.id.remove_item_button).performClick();
        host.run(5000);
        assertTrue(rows(history), rows(history).startsWith("hao Remove"));
        assertFalse(rows(history).contains("hello"));
    }

    @Test
    public void starredTabListsTagsAfterStarringAnEntry() {
        open();
        // Before anything is starred, the tab holds only the all-starred row, with a count of
        // zero.
        assertEquals(string(R.string.all_starred) + " (0)", rows(tab(QuicksTab.STARRED)));
        type("xue");
        click(search.findViewById(R.id.ResultsListView), 0);
        // The star button belongs to the entry screen opened by the tap on the first "xue" result.
        host.top().findViewById(R.id.StarButton).performClick();
        host.top().finish();
        host.run(20000);
        type("");

        ListView starred = tab(QuicksTab.STARRED);
        // The quick panel's heading changes to the starred-tags title while this tab is shown.
        assertEquals(string(R.string.starred_tags),
                ((TextView) search.findViewById(R.id.quicks_search_text_view)).getText().toString());
        assertEquals(string(R.string.all_starred) + " (1)", rows(starred));
        // Tapping the all-starred row lists the starred entries as search results.
        click(starred, 0);
        ListView results = search.findViewById(R.id.ResultsListView);
        assertEquals("学生 xué sheng » student", rows(results));
        // unstarred on its entry screen: the list is run again on return
        click(results, 0);
        host.top().findViewById(R.id.StarButton).performClick();
        host.top().finish();
        host.run(20000);
        assertEquals(string(R.string.no_items), rows(results));
        // Back from a starred list returns to the starred tab in the quick panel, not to the
        // search history.
        back();
        assertEquals(QuicksTab.STARRED, ((QuicksView) search.findViewById(R.id.quicks_view))
                .getCurrentTab());
        assertEquals(1, body());
    }

    @Test
    public void listsTabDownloadRowFetchesTheLists() throws Exception {
        // The host is built before open, so the zip is already on external storage when the app
        // first starts.
        TestDictionary.install();
        host = new AndroidHost();
        // the catalogue's lists download, as found on the card
        File zip = new File(Environment.getExternalStorageDirectory(), "dra_zh_lists_1.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // One entry with a single byte of content. The list shown afterwards takes the entry's
            // name without its extension.
            out.putNextEntry(new ZipEntry("hsk1.wls"));
            out.write(1);
            out.closeEntry();
        }
        open();
        ListView lists = tab(QuicksTab.LISTS);
        assertEquals(string(R.string.touch_here_to_download_lists), rows(lists));
        // Tapping the download row brings the lists in, and the row is replaced by the one list
        // from the zip.
        click(lists, 0);
        assertEquals("hsk1", rows(lists));
    }

    @Test
    public void voiceAndOcrResultsFillTheBoxAndHandwritingIsProOnly() {
        TestDictionary.install();
        host = new AndroidHost();
        // Registering an activity for both actions gives the device a recognizer, so the voice and
        // OCR buttons show, unlike in the first test.
        for (String action : new String[] {RecognizerIntent.ACTION_RECOGNIZE_SPEECH,
                "android.intent.action.RECOGNIZE_IMAGE_TEXT"}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = "other.recognizer";
            info.activityInfo.name = "other.recognizer.Recognize";
            shadowOf(host.app().getPackageManager()).addResolveInfoForIntent(new Intent(action), info);
        }
        open();
        search.findViewById(R.id.query_action_voice_recog).performClick();
        ShadowActivity.IntentForResult voice = shadowOf(search).peekNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, voice.intent.getAction());
        // The voice request asks for the web-search language model.
        assertEquals(RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH,
                voice.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL));
        // Two matches come back, and the box takes the first one.
        answer(voice, "中国", "中");
        assertEquals("中国", box.getText().toString());
        assertEquals("中国 zhōng guó » China", rows(search.findViewById(R.id.ResultsListView)));

        search.findViewById(R.id.query_action_clear_text).performClick();
        search.findViewById(R.id.query_action_ocr_recog).performClick();
        ShadowActivity.IntentForResult ocr = shadowOf(search).peekNextStartedActivityForResult();
        assertEquals("android.intent.action.RECOGNIZE_IMAGE_TEXT", ocr.intent.getAction());
        answer(ocr, "学生");
        assertEquals("学生 xué sheng » student", rows(search.findViewById(R.id.ResultsListView)));

        search.findViewById(R.id.query_action_clear_text).performClick();
        // Handwriting input shows only a toast in this edition. No query is set, so the quick
        // panel stays in view.
        search.findViewById(R.id.query_action_handwriting_recog).performClick();
        host.run(5000);
        assertEquals(string(R.string.handwriting_input_is_pro_only),
                ShadowToast.getTextOfLatestToast());
        assertEquals(1, body());
    }

    /** The recognizer app's answer, handed back as Android does. */
    private void answer(ShadowActivity.IntentForResult request, String... matches) {
        host.run(3000);
        Intent data = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList(matches)));
        // Passing the request's own intent lets Robolectric find the request code the activity
        // started with, so the result reaches the matching handler.
        shadowOf(search).receiveResult(request.intent, Activity.RESULT_OK, data);
        host.run(20000);
    }

    @Test
    public void optionsMenuItemsDoTheirWork() {
        open();
        type("hao");
        RoboMenu menu = new RoboMenu(search);
        // Only onPrepareOptionsMenu is called, yet five items appear, so the activity builds its
        // items in the prepare step. The items are found by ids 2 to 6.
        search.onPrepareOptionsMenu(menu);
        assertEquals(5, menu.size());

        search.onOptionsItemSelected(menu.findItem(2));
        host.run(5000);
        assertTrue(host.screenText().contains(string(R.string.help_msg)));
        host.dialog().dismiss();

        search.onOptionsItemSelected(menu.findItem(4));
        host.run(5000);
        assertTrue(host.screenText(), host.screenText().endsWith(
                "Buy\nUpgrade to Pro\nCamera text reader\nABC Chinese-English\nABC English-Chinese\n"
                        + "Cancel"));
        // Row 2 of the buy list is the camera text reader, and choosing it shows the message that
        // the feature is only in the paid edition.
        click(((AlertDialog) host.dialog()).getListView(), 2);
        assertTrue(host.screenText().contains(string(R.string.pro_only) + "\n"));
        host.dialog().dismiss();

        search.onOptionsItemSelected(menu.findItem(3));
        host.run(10000);
        assertEquals(AboutActivity.class, host.top().getClass());
        host.top().finish();
        host.run(10000);

        search.onOptionsItemSelected(menu.findItem(5));
        host.run(10000);
        assertEquals(SettingsActivity.class, host.top().getClass());
        host.top().finish();
        host.run(10000);

        search.onOptionsItemSelected(menu.findItem(6));
        host.run(5000);
        assertTrue(host.screenText().contains(string(R.string.clear_history)));
        ((AlertDialog) host.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run(5000);
        menu = new RoboMenu(search);
        search.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(6).isEnabled());
        type("");
        assertEquals(string(R.string.no_history_items), rows(tab(QuicksTab.SEARCH)));
    }

    @Test
    public void dictroidIntentsFillTheBoxAndKeepTheirLanguage() {
        TestDictionary.install();
        host = new AndroidHost();
        AndroidHost.newProcess();
        // The query URI carries the search text and the language code as parameters. The app opens
        // straight to the search screen with no launcher start.
        host.start(new Intent(Intent.ACTION_VIEW,
                Uri.parse("dictroidquery:/zh/app?tqstr=hao&tqlang=en")), -1);
        host.run(30000);
        search = (SearchActivity) host.top();
        assertEquals("hao", ((EditText) search.findViewById(R.id.query_edit_text)).getText()
                .toString());
        // searched as English, as the intent says, not as pinyin
        assertEquals("No matches", rows(search.findViewById(R.id.ResultsListView)));
        // With the language fixed by the intent, no label is offered for switching it.
        assertEquals(View.GONE, search.findViewById(R.id.query_lang_text_view).getVisibility());
    }

    @Test
    public void clipboardTextFillsTheBoxOnceAfterTheFirstRun() {
        TestDictionary.install();
        host = new AndroidHost();
        ((ClipboardManager) host.app().getSystemService(Context.CLIPBOARD_SERVICE)).setText("学生");
        launch();
        // The first run shows the welcome and leaves the box empty despite the clipboard.
        assertEquals("", box.getText().toString());
        quit();

        launch();
        // The second launch takes the clipboard text and searches it straight away.
        assertEquals("学生", box.getText().toString());
        assertEquals("学生 xué sheng » student", rows(search.findViewById(R.id.ResultsListView)));
        quit();

        launch();
        // The third launch finds the same text on the clipboard and does not use it again.
        assertEquals("", box.getText().toString());
    }

    @Test
    public void backClearsTheQueryAndARestartWithinAMinuteRestoresIt() {
        open();
        type("hao");
        // With a query present, the first back only clears it and the activity stays. The second
        // back, on an empty box, finishes the activity.
        back();
        assertEquals("", box.getText().toString());
        assertFalse(search.isFinishing());
        back();
        assertTrue(search.isFinishing());
        host.run(5000);

        // Relaunched at once, so within the minute, the last query returns with its results.
        launch();
        assertEquals("hao", box.getText().toString());
        assertTrue(rows(search.findViewById(R.id.ResultsListView)).startsWith("好 hǎo"));
        quit();

        // Moving the stored back-press time 61 seconds into the past puts it outside the minute,
        // so the next launch starts with an empty box.
        PreferenceManager.getDefaultSharedPreferences(host.app()).edit()
                .putLong("#onBackTimeMillis", System.currentTimeMillis() - 61000).commit();
        launch();
        assertEquals("", box.getText().toString());
    }

    @Test
    public void adIsRequestedWhenResultsShowAndNoFillIsBorne() {
        open();
        type("hao");
        // While results are first shown, the window has no ad view at all.
        assertNull(findAdView(search.getWindow().getDecorView()));
        click(search.findViewById(R.id.ResultsListView), 0);
        host.top().finish();
        host.run(20000);
        // back on the results: the ad view asks for an ad and hears of no fill
        AdView ad = findAdView(search.getWindow().getDecorView());
        assertNotNull(ad);
        // The search activity logs under its tag when the ad request fails. Finding that message
        // shows that an ad was asked for and that the failure left the results as they were.
        assertTrue(ShadowLog.getLogsForTag(SearchActivity.LOG_TAG).stream()
                .anyMatch(log -> log.msg.equals("onFailedToReceiveAd")));
        assertTrue(rows(search.findViewById(R.id.ResultsListView)).startsWith("好 hǎo"));
        quit();

        // ads switched off in settings for a day: none is requested
        PreferenceManager.getDefaultSharedPreferences(host.app()).edit()
                .putLong("adsDisabledUntilMillis", System.currentTimeMillis() + 86400000L).commit();
        launch();
        type("hao");
        click(search.findViewById(R.id.ResultsListView), 0);
        host.top().finish();
        host.run(20000);
        // With the stored ads-off time a day ahead, returning to the results adds no ad view.
        assertNull(findAdView(search.getWindow().getDecorView()));
    }

    /**
     * Walks the view tree depth first and returns the first AdView it meets, or null if the tree
     * has none.
     */
    private static AdView findAdView(View view) {
        if (view instanceof AdView) return (AdView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                AdView found = findAdView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
