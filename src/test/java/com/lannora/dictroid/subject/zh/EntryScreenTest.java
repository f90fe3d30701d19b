/*
 * Tests a Chinese word's entry screen, reached by searching 中国 and opening the first result
 * through the shared helpers of ChineseSubjectTest. Each test starts from a fresh device. One test
 * stores the zhuyin phonetic system before launching, so the entry is drawn with it. The tests
 * read the character frames of the flow layout, the share and clipboard actions, and the
 * extra-links dialog with its order stored under externalLinkList_zh. They also check the play
 * button, which stops at a pro-only toast.
 */
package com.lannora.dictroid.subject.zh;

import static com.lannora.dictroid.subject.zh.ChineseSubjectTest.device;
import static com.lannora.dictroid.subject.zh.ChineseSubjectTest.launch;
import static com.lannora.dictroid.subject.zh.ChineseSubjectTest.open;
import static com.lannora.dictroid.subject.zh.ChineseSubjectTest.search;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannora.dictroid.audio.HanziPrefs;
import com.lannora.dictroid.audio.PhoneticSystem;
import com.lannora.dictroid.audio.PhoneticSystemPrefs;
import com.lannora.dictroid.framework.AppController;
import com.lannora.dictroid.host.AndroidHost;
import com.lannora.dictroid.host.HostServices;
import com.lannora.dictroid.ui.RedirectActivity;
import com.lannora.dictroid.util.EmberPreferences;
import com.lannora.hanping.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The entry screen of a Chinese word: its view, share text, clipboard, links and audio. */
@RunWith(RobolectricTestRunner.class)
public class EntryScreenTest {

    /**
     * 中国 is listed first for that search, so result 0 is its entry.
     */
    private static Activity openChina(AndroidHost host) {
        search(host, "中国");
        return open(host, 0);
    }

    /** The hanzi (0) or phonetic (1) text of the character frame at the index. */
    private static TextView frame(Activity entry, int index, int id) {
        // Each child of the flow layout is one character's frame, in word order; the id picks the
        // view inside that frame.
        ViewGroup flow = entry.findViewById(R.id.ChineseFlowLayout);
        return flow.getChildAt(index).findViewById(id);
    }

    private static ClickableSpan link(TextView hanzi) {
        Spanned text = (Spanned) hanzi.getText();
        ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
        // Exactly one clickable span is expected per hanzi, so a frame with none or with several
        // fails here.
        assertEquals(1, spans.length);
        return spans[0];
    }

    @Test
    public void entryShowsEachHanziInItsToneColourAsALinkWithPinyin() {
        AndroidHost host = launch();
        Activity entry = openChina(host);
        // Tone colours are indexed by tone number, so 中 (tone 1) must match colours[1] and 国 (tone
        // 2) must match colours[2].
        int[] colours = HanziPrefs.get(AppController.getInstance(host.app()).prefs).getColors();
        String[] hanzi = {"中", "国"};
        String[] pinyin = {"zhōng", "guó"};
        int[] tones = {1, 2};
        for (int i = 0; i < 2; i++) {
            TextView character = frame(entry, i, R.id.HanziTextView);
            assertEquals(hanzi[i], character.getText().toString());
            assertEquals(pinyin[i], frame(entry, i, R.id.PhoneticTextView).getText().toString());
            // A span's colour is only seen through the paint it updates, so a fresh TextPaint is
            // passed in and then read back.
            TextPaint paint = new TextPaint();
            link(character).updateDrawState(paint);
            assertEquals(colours[tones[i]], paint.getColor());
        }
        TextView guo = frame(entry, 1, R.id.HanziTextView);
        // Tapping 国 does not look it up in place. It starts RedirectActivity with a uri whose word
        // parameter joins the two written forms and the numbered pinyin, and whose type is
        // inverse_prefix_deep.
        link(guo).onClick(guo);
        Intent lookup = shadowOf(host.app()).getNextStartedActivity();
        assertEquals(RedirectActivity.class.getName(), lookup.getComponent().getClassName());
        assertEquals("國+国+guo2", lookup.getData().getQueryParameter("word"));
        assertEquals("inverse_prefix_deep", lookup.getData().getQueryParameter("type"));
    }

    @Test
    public void zhuyinSettingShowsZhuyinAboveTheHanzi() {
        AndroidHost host = device();
        // The phonetic system is stored before launch so that the entry is drawn with zhuyin from
        // its first layout.
        PhoneticSystemPrefs.getInstance(EmberPreferences.getInstance(host.app()))
                .setPhoneticSystem(PhoneticSystem.ZHUYIN);
        launch(host);
        Activity entry = openChina(host);
        ViewGroup first = (ViewGroup) ((ViewGroup) entry.findViewById(R.id.ChineseFlowLayout))
                .getChildAt(0);
        assertEquals("ㄓㄨㄥ", frame(entry, 0, R.id.PhoneticTextView).getText().toString());
        // With zhuyin, the phonetic view is the frame's first child, so it sits above the hanzi.
        assertEquals(R.id.PhoneticTextView, first.getChildAt(0).getId());
        assertEquals("ㄍㄨㄛˊ", frame(entry, 1, R.id.PhoneticTextView).getText().toString());
    }

    @Test
    public void shareSendsTheWordPinyinAndDefinitionAndCopyPutsTheWordOnTheClipboard() {
        AndroidHost host = launch();
        Activity entry = openChina(host);
        shadowOf(entry).clickMenuItem(3);
        Intent share = shadowOf(host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("中国 zhōng guó", share.getStringExtra(Intent.EXTRA_SUBJECT));
        // Word, pinyin and definition are joined by newlines, and the hashtags follow the
        // definition.
        assertEquals("中国\nzhōng guó\nChina #hanping #android #chinese",
                share.getStringExtra(Intent.EXTRA_TEXT));

        // The copy button puts the bare hanzi on the clipboard and names it in a toast.
        entry.findViewById(R.id.ClipboardButton).performClick();
        ClipboardManager clipboard =
                (ClipboardManager) entry.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("中国", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Saved to clipboard: 中国", ShadowToast.getTextOfLatestToast());
    }

    private static AlertDialog openLinks(AndroidHost host, Activity entry) {
        entry.findViewById(R.id.extra_links_button).performClick();
        // Running for 3000 after the click gives the links dialog time to show before it is read.
        host.run(3000);
        return (AlertDialog) host.dialog();
    }

    private static String label(AlertDialog links, int position) {
        return links.getListView().getAdapter().getItem(position).toString();
    }

    @Test
    public void chosenLinkIsLaunchedAndOfferedFirstFromThenOn() {
        AndroidHost host = launch();
        Activity entry = openChina(host);
        AlertDialog links = openLinks(host, entry);
        assertEquals("Web search", label(links, 0));
        assertEquals("Send to app", label(links, 1));
        // Item 1 is Send to app. It sends the hanzi with numbered-tone pinyin, not the tone marks
        // shown on screen.
        shadowOf(links.getListView()).performItemClick(1);
        Intent send = shadowOf(host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("中国 zhong1 guo2", send.getStringExtra(Intent.EXTRA_TEXT));
        // The chosen link moves to the front of the stored list for zh.
        assertEquals("SEND_TEXT,WEB_SEARCH", PreferenceManager
                .getDefaultSharedPreferences(host.app()).getString("externalLinkList_zh", null));

        // Finishing the entry returns to the search screen. Result 0 is reopened so that the new
        // dialog is built from the stored order.
        entry.finish();
        host.run(5000);
        entry = open(host, 0);
        links = openLinks(host, entry);
        assertEquals("Send to app", label(links, 0));
        // Send to app now leads, so item 1 is Web search; choosing it puts web search first again.
        shadowOf(links.getListView()).performItemClick(1);
        Intent web = shadowOf(host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_WEB_SEARCH, web.getAction());
        assertEquals("中国", web.getStringExtra(SearchManager.QUERY));
        assertEquals("WEB_SEARCH,SEND_TEXT", PreferenceManager
                .getDefaultSharedPreferences(host.app()).getString("externalLinkList_zh", null));
    }

    @Test
    public void playStopsAtTheProCheckWithoutOfferingTheAudioPack() {
        AndroidHost host = launch();
        Activity entry = openChina(host);
        // The pro check ends play at a toast. No dialog is left open, HostServices reports nothing
        // running for f.class, and no service is started.
        entry.findViewById(R.id.PlayButton).performClick();
        host.run(3000);
        assertEquals(host.app().getString(R.string.audio_playback_is_pro_only),
                ShadowToast.getTextOfLatestToast());
        assertNull(host.dialog());
        assertNull(HostServices.running(f.class));
        assertNull(shadowOf(host.app()).getNextStartedService());
    }
}
