/*
 * Drives BrowseActivity, the entry screen, after setUp gives a fresh process and the installed
 * test dictionary. Tests reach it either by searching on the search screen and opening result 0,
 * or by starting the redirect intent for a dictroid: URI. The helpers fake user input: fling sends
 * a six-event touch gesture, back sends a key down and up, and the tag helpers long-press rows and
 * fill the edit dialog. Most steps are followed by host.run, so the work they post is done before
 * checks. The tests cover the entry layout, moving through results and dictionary entries, closing
 * on no match, stars and tags, the clipboard, the menu and links, and the pro-only play with
 * speech setup.
 */
package com.lannora.dictroid.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lannora.dictroid.entry.ChainedEntry;
import com.lannora.dictroid.host.AndroidHost;
import com.lannora.dictroid.host.TestDictionary;
import com.lannora.dictroid.manager.BuiltInDict;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.SubjectUriBuilder;
import com.lannora.dictroid.util.ToggleImageButton;
import com.lannora.hanping.app.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

/** The entry screen, reached from the search screen or through the dictroid: URIs the app builds. */
@RunWith(RobolectricTestRunner.class)
public class BrowseActivityTest {

    /**
     * Rebuilt for each test by setUp.
     */
    private AndroidHost host;

    @Before
    public void setUp() {
        AndroidHost.newProcess();
        TestDictionary.install();
        host = new AndroidHost();
    }

    /** Launches the app, searches as its user does and opens the first result. */
    private BrowseActivity openFromSearch(String query) {
        host.launch();
        host.run(60000);
        // A welcome dialog may cover the search screen after launch, so it is dismissed before
        // typing.
        if (host.dialog() != null) host.dialog().dismiss();
        ((EditText) host.top().findViewById(R.id.query_edit_text)).setText(query);
        host.run(20000);
        ListView results = host.top().findViewById(R.id.ResultsListView);
        // The row view comes from the adapter, so the click reaches the list's listener as a tap
        // would.
        results.performItemClick(results.getAdapter().getView(0, null, results), 0,
                results.getAdapter().getItemId(0));
        // run returns the activity then on top; the cast fails if that is not the entry screen.
        return (BrowseActivity) host.run(20000);
    }

    /** Opens a dictroid: URI as another app would, through the app's redirect. */
    private Activity open(Uri uri) {
        // SubjectUriBuilder wraps the URI in the app's redirect intent, so the test goes through
        // the same routing that another app's link would.
        host.start(SubjectUriBuilder.createRedirectIntent(uri, host.app()), -1);
        return host.run(20000);
    }

    private static String footer(Activity a) {
        return ((TextView) a.findViewById(R.id.FooterTextView)).getText().toString();
    }

    private String string(int res, Object... args) {
        return host.app().getString(res, args);
    }

    /** A fling over the entry: from (x, y) by (dx, dy) pixels in 40 ms. */
    private void fling(Activity a, float dx, float dy) {
        View view = a.findViewById(R.id.entry_scroll_view);
        long t = SystemClock.uptimeMillis();
        // Worked example for dx 0 and dy -200: the moves reach y 200, 150, 100 and 50 at 10 ms
        // steps, and the up lands at y 50 after 40 ms, a speed of about 5000 px/s.
        float x = 150, y = 250;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 4; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE,
                    x + dx * i / 4, y + dy * i / 4, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP,
                x + dx, y + dy, 0));
        // The host runs afterwards, so any work the gesture posts is done before the caller checks
        // the screen.
        host.run(3000);
    }

    private static void back(Activity a) {
        // Both down and up are sent, since an activity acts on a back press when the key comes up.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void showsTheEntryWithHeaderBodyOtherDictionariesAndFooter() throws Exception {
        // The cccedict file is copied under the abcce name and its stored uri is rewritten to the
        // built-in ABCCE uri. This gives a second dictionary that holds the same words.
        File other = AppUtils.getDictFile(Language.ZH, "abcce");
        Files.copy(AppUtils.getDictFile(Language.ZH, "cccedict").toPath(), other.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        TestDictionary.alter(other, "UPDATE info SET value = '" + BuiltInDict.ABCCE.getUri()
                + "' WHERE key = 'uri'");

        BrowseActivity browse = openFromSearch("hao");
        String screen = host.screenText();
        // The entry text starts with the Play and Copy labels, then the hanzi, the pinyin and the
        // bulleted senses.
        assertTrue(screen, screen.contains("Play\nCopy\n好\nhǎo\n• good\n• well\n"));
        assertFalse(((ToggleImageButton) browse.findViewById(R.id.StarButton)).isChecked());
        // The footer has two spaces on each side of "of"; the search hao lists 好 and 你好.
        assertEquals("1  of  2", footer(browse));
        // the same word in the other dictionary: its icon and headline, opening its entry
        LinearLayout entry = browse.findViewById(R.id.entry_view);
        // The other dictionary's row is second to last in the entry view, with its icon just
        // before it.
        TextView row = (TextView) entry.getChildAt(entry.getChildCount() - 2);
        assertTrue(entry.getChildAt(entry.getChildCount() - 3) instanceof ImageView);
        assertEquals("good • well", row.getText().toString());
        row.performClick();
        Activity opened = host.run(20000);
        assertTrue(String.valueOf(opened), opened instanceof BrowseActivity && opened != browse);
        Uri shown = ((ChainedEntry) browse.currentEntry).getUri();
        Uri sub = opened.getIntent().getData();
        // The opened entry has id 3, like 好 in cccedict, yet its uri differs from the shown one,
        // so it comes from the copy.
        assertEquals(3, ContentUris.parseId(sub));
        assertNotEquals(shown, sub);
    }

    @Test
    public void movesThroughTheResultsAndBetweenDictionaryEntries() {
        BrowseActivity browse = openFromSearch("hao");
        View down = browse.findViewById(R.id.DownButton), up = browse.findViewById(R.id.UpButton);
        View revert = browse.findViewById(R.id.RevertButton);
        assertEquals("1  of  2", footer(browse));
        // At the first result Up is disabled, and Revert stays off until the position moves.
        assertFalse(up.isEnabled());
        assertFalse(revert.isEnabled());

        down.performClick();
        assertEquals("2  of  2", footer(browse));
        assertTrue(host.screenText(), host.screenText().contains("hello"));
        // Down is disabled on the last result.
        assertFalse(down.isEnabled());
        up.performClick();
        assertEquals("1  of  2", footer(browse));

        fling(browse, 0, -200); // upward: the next result
        assertEquals("2  of  2", footer(browse));
        // Revert returns to the result the search opened.
        revert.performClick();
        assertEquals("1  of  2", footer(browse));
        down.performClick();
        back(browse); // Back first reverts to the search position
        assertEquals("1  of  2", footer(browse));
        // Back only reverted here; the screen is still open.
        assertFalse(browse.isFinishing());

        fling(browse, 200, 0); // sideways: the next entry of the dictionary
        // A sideways fling moves in dictionary order: after 好 comes 你, whose definition is you.
        assertTrue(host.screenText(), host.screenText().contains("you"));
        // Leaving the results enables Revert, which brings back result 1 and its text good.
        assertTrue(revert.isEnabled());
        revert.performClick();
        assertEquals("1  of  2", footer(browse));
        assertTrue(host.screenText(), host.screenText().contains("good"));

        back(browse);
        host.run(5000);
        // With nothing left to revert, Back finishes the screen.
        assertTrue(browse.isFinishing());
    }

    @Test
    public void entryUriShowsThatEntryAndEndsItsDictionary() {
        Uri dict = BuiltInDict.CCCEDICT.getUri();
        // An entry uri opens only that entry, so the footer shows 1 of 1.
        Activity browse = open(SubjectUriBuilder.appendId(dict, 7));
        assertTrue(String.valueOf(browse), browse instanceof BrowseActivity);
        assertTrue(host.screenText(), host.screenText().contains("country"));
        assertEquals("1  of  1", footer(browse));
        // A rightward fling past the dictionary's last entry stays put and shows the
        // no_more_entries toast. A leftward fling then goes to the previous entry, student.
        fling(browse, 200, 0);
        assertEquals(string(R.string.no_more_entries), ShadowToast.getTextOfLatestToast());
        fling(browse, -200, 0);
        assertTrue(host.screenText(), host.screenText().contains("student"));
    }

    @Test
    public void uriMatchingNothingClosesTheScreen() {
        Uri dict = BuiltInDict.CCCEDICT.getUri();
        // An id with no entry closes the screen and leaves nothing on top.
        open(SubjectUriBuilder.appendId(dict, 99));
        assertNull(String.valueOf(host.top()), host.top());

        // A search uri with no match also closes the screen, this time with the no-matches toast.
        open(Uri.parse("dictroid:/zh/dict?search=zzzq"));
        assertNull(String.valueOf(host.top()), host.top());
        assertEquals(string(R.string.no_matches), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void starIsQueuedThenFlushedWithTheHintOnlyOnce() {
        BrowseActivity browse = openFromSearch("hao");
        ToggleImageButton star = browse.findViewById(R.id.StarButton);
        star.performClick();
        host.run(3000);
        assertTrue(star.isChecked());
        // The first star shows the hint about a long press.
        assertEquals(string(R.string.hint_long_press_on_star_icon_to_create_edit_tags),
                ShadowToast.getTextOfLatestToast());
        // addEntry serves as a probe here: 0 means the star is still queued and not yet stored.
        assertEquals(0, browse.browseContext.addEntry(browse.currentEntry.getKey())); // queued
        // The toast count is kept so that later stars can be shown to add no hint.
        int toasts = ShadowToast.shownToastCount();
        browse.findViewById(R.id.DownButton).performClick();
        star = browse.findViewById(R.id.StarButton);
        star.performClick(); // 你好: starred without a hint
        star.performClick(); // and unstarred while still queued
        host.run(3000);
        // No new toast appears, so the hint is shown only once.
        assertEquals(toasts, ShadowToast.shownToastCount());
        // The probe gives -1 because 你好 was starred and then unstarred while still queued, which
        // leaves nothing.
        assertEquals(-1, browse.browseContext.addEntry(browse.currentEntry.getKey()));

        back(browse); // reverts to the first result
        back(browse); // leaves the screen, which flushes the queued star
        host.run(5000);
        // Reopening 好 by its id 3 reads the star back, showing that the queue was flushed when the
        // screen closed.
        browse = (BrowseActivity) open(
                SubjectUriBuilder.appendId(BuiltInDict.CCCEDICT.getUri(), 3));
        star = browse.findViewById(R.id.StarButton);
        assertTrue(star.isChecked());
        long starredId = browse.browseContext.addEntry(browse.currentEntry.getKey());
        // A positive id means the star was stored.
        assertTrue(String.valueOf(starredId), starredId > 0);
        star.performClick(); // unstar: no hint any more
        host.run(3000);
        assertFalse(star.isChecked());
        assertEquals(toasts, ShadowToast.shownToastCount());
        // After unstarring, the probe gives -1 again.
        assertEquals(-1, browse.browseContext.addEntry(browse.currentEntry.getKey()));
    }

    /**
     * Returns the tag's position by name, or -1 when no row has it.
     */
    private static int row(TagSelectorDialog tags, String name) {
        ListView list = tags.findViewById(R.id.ulsListView);
        for (int i = 0; i < list.getCount(); i++) {
            if (name.equals(tags.getTagName(i))) return i;
        }
        return -1;
    }

    /** Long-presses the tag's row and picks the menu item; returns the menu's labels. */
    private CharSequence[] tagMenu(TagSelectorDialog tags, String name, int item) {
        ListView list = tags.findViewById(R.id.ulsListView);
        int pos = row(tags, name);
        // The long-click listener is called directly with a null view; the newest alert dialog is
        // then its menu.
        list.getOnItemLongClickListener().onItemLongClick(list, null, pos,
                list.getItemIdAtPosition(pos));
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(menu).getItems();
        shadowOf(menu).clickOnItem(item);
        host.run(3000);
        return items;
    }

    /** Types a name into the edit dialog in front and confirms it. */
    private void enter(String name) {
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's EditText is found by walking its decor view.
        EditText input = findEditText(edit.getWindow().getDecorView());
        input.setText(name);
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run(3000);
    }

    /**
     * Depth-first search that returns the first EditText found, or null if the tree has none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findEditText(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String rowText(TagSelectorDialog tags, String name) {
        ListView list = tags.findViewById(R.id.ulsListView);
        int pos = row(tags, name);
        // The adapter's row for a tag is a TextView, and its text can carry the (default) suffix.
        return ((TextView) list.getAdapter().getView(pos, null, list)).getText().toString();
    }

    @Test
    public void tagDialogEditsTagsAndSavesTheTicksOnDismiss() {
        BrowseActivity browse = openFromSearch("hao");
        ToggleImageButton star = browse.findViewById(R.id.StarButton);
        star.performLongClick(); // stars the entry and opens its tags
        host.run(3000);
        assertTrue(star.isChecked());
        TagSelectorDialog tags = (TagSelectorDialog) host.dialog();
        ListView list = tags.findViewById(R.id.ulsListView);
        // The three tags are created one at a time, each through the create button and the name
        // dialog.
        for (String name : new String[] {"work", "study", "temp"}) {
            tags.findViewById(R.id.createUserListButton).performClick();
            enter(name);
        }
        assertEquals(3, list.getCount());

        tagMenu(tags, "temp", 1); // delete, confirmed
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE)
                .performClick();
        host.run(3000);
        assertEquals(-1, row(tags, "temp"));
        assertFalse(String.valueOf(ShadowToast.getTextOfLatestToast()),
                String.valueOf(ShadowToast.getTextOfLatestToast()).contains("null"));

        // Tapping work ticks it for this entry; afterwards work is at row 1.
        list.performItemClick(null, row(tags, "work"), list.getItemIdAtPosition(row(tags, "work")));
        assertEquals(1, row(tags, "work"));
        tagMenu(tags, "work", 3); // move to top
        assertEquals(0, row(tags, "work"));
        // Menu item 2 toggles the default. Its label reads set_as_default before and
        // clear_as_default once study is the default, and each toggle adds or removes the
        // (default) suffix.
        assertEquals(string(R.string.set_as_default), tagMenu(tags, "study", 2)[2].toString());
        assertEquals("study (default)", rowText(tags, "study"));
        assertEquals(string(R.string.clear_as_default), tagMenu(tags, "study", 2)[2].toString());
        assertEquals("study", rowText(tags, "study"));
        // A third toggle makes study the default again before it is renamed to school, which keeps
        // the marker.
        tagMenu(tags, "study", 2);
        tagMenu(tags, "study", 0); // rename
        enter("school");
        assertEquals("school (default)", rowText(tags, "school"));

        tags.dismiss(); // saves the ticks
        host.run(3000);
        star.performLongClick();
        host.run(3000);
        tags = (TagSelectorDialog) host.dialog();
        list = tags.findViewById(R.id.ulsListView);
        // Only the ticked tag is saved for this entry: work is checked and school is not.
        assertTrue(list.isItemChecked(row(tags, "work")));
        assertFalse(list.isItemChecked(row(tags, "school")));
        tags.dismiss();

        // On the next result, a plain star uses the default tag and says so in a toast.
        browse.findViewById(R.id.DownButton).performClick();
        browse.findViewById(R.id.StarButton).performClick();
        host.run(3000);
        assertEquals(string(R.string.using_default_tag_X, "school"),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void copiesAndAppendsToTheClipboard() {
        BrowseActivity browse = openFromSearch("hao");
        ClipboardManager clipboard =
                (ClipboardManager) host.app().getSystemService(Context.CLIPBOARD_SERVICE);
        browse.findViewById(R.id.ClipboardButton).performClick();
        host.run(3000);
        assertEquals("好", String.valueOf(clipboard.getText()));
        assertEquals(string(R.string.saved_to_clipboard, "好"), ShadowToast.getTextOfLatestToast());

        browse.findViewById(R.id.DownButton).performClick();
        // A long press appends the next entry's hanzi to what is already on the clipboard.
        browse.findViewById(R.id.ClipboardButton).performLongClick();
        host.run(3000);
        assertEquals("好你好", String.valueOf(clipboard.getText()));
        assertEquals(string(R.string.appended_to_clipboard, "你好"),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuSharesTheEntryAndLooksItUpOnlineWhenSomethingCan() {
        BrowseActivity browse = openFromSearch("hao");
        RoboMenu menu = new RoboMenu(browse);
        // onPrepareOptionsMenu fills a fresh RoboMenu, so items can be looked up by id.
        browse.onPrepareOptionsMenu(menu);
        assertNotNull(menu.findItem(3));
        assertNull(menu.findItem(4)); // nothing handles a web search yet

        shadowOf(browse).clickMenuItem(3);
        Intent share = shadowOf(host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("好 hǎo", share.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("好\nhǎo\ngood • well"));

        // A fake browser registered for ACTION_WEB_SEARCH lets the package manager resolve the
        // intent, so a newly prepared menu shows item 4.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "com.example.browser.Search";
        shadowOf(host.app().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_WEB_SEARCH), browser);
        menu = new RoboMenu(browse);
        browse.onPrepareOptionsMenu(menu);
        assertEquals(string(R.string.web_lookup), menu.findItem(4).getTitle().toString());
        shadowOf(browse).clickMenuItem(4);
        Intent lookup = shadowOf(host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_WEB_SEARCH, lookup.getAction());
        // The menu lookup sends the word with its pinyin, where the links dialog sends the hanzi
        // alone.
        assertEquals("好 hǎo", lookup.getStringExtra(SearchManager.QUERY));
    }

    @Test
    public void extraSearchAndLinksStartWhatWasChosen() {
        BrowseActivity browse = openFromSearch("hao");
        browse.findViewById(R.id.extra_links_button).performClick();
        AlertDialog links = ShadowAlertDialog.getLatestAlertDialog();
        // The links dialog lists web search first when no order is stored.
        assertEquals(string(R.string.external_link_web_search), shadowOf(links).getItems()[0]);
        shadowOf(links).clickOnItem(0);
        Intent web = shadowOf(host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_WEB_SEARCH, web.getAction());
        assertEquals("好", web.getStringExtra(SearchManager.QUERY));

        browse.findViewById(R.id.extra_search_button).performClick();
        AlertDialog words = ShadowAlertDialog.getLatestAlertDialog();
        // The extra search dialog offers the word wrapped in asterisks. Picking it opens
        // SearchActivity with that query in the box.
        assertEquals("*好*", shadowOf(words).getItems()[0]);
        shadowOf(words).clickOnItem(0);
        Activity search = host.run(20000);
        assertTrue(String.valueOf(search), search instanceof SearchActivity);
        assertEquals("*好*", ((EditText) search.findViewById(R.id.query_edit_text)).getText()
                .toString());
    }

    @Test
    public void playIsProOnlyAndSpeechSetsUpThroughTheDataCheck() {
        BrowseActivity browse = openFromSearch("hao");
        browse.findViewById(R.id.PlayButton).performClick();
        host.run(3000);
        assertEquals(string(R.string.audio_playback_is_pro_only),
                ShadowToast.getTextOfLatestToast());

        // Speech, as the pro app's player asks for it: the engine's data check comes first.
        ResolveInfo engine = new ResolveInfo();
        engine.activityInfo = new ActivityInfo();
        engine.activityInfo.packageName = "com.example.tts";
        engine.activityInfo.name = "com.example.tts.Check";
        // A fake engine for ACTION_CHECK_TTS_DATA, together with Chinese marked as available, lets
        // speak reach the data check.
        shadowOf(host.app().getPackageManager()).addResolveInfoForIntent(
                new Intent(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA), engine);
        ShadowTextToSpeech.addLanguageAvailability(new Locale("zh"));
        TtsControllerHolder.getInstance().speak("好", new Locale("zh"), browse);
        ShadowActivity.IntentForResult check =
                shadowOf(browse).peekNextStartedActivityForResult();
        assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.intent.getAction());
        assertEquals(2, check.requestCode);
        // Passing the check creates the TextToSpeech, and its init listener is then called by hand
        // with SUCCESS.
        shadowOf(browse).receiveResult(check.intent,
                TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, new Intent());
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS); // the engine is up
        host.run(3000);
        // The text given to speak is spoken only after init, in the zh locale.
        assertEquals("好", shadowOf(tts).getLastSpokenText());
        assertEquals(new Locale("zh"), shadowOf(tts).getCurrentLanguage());
    }
}
