package com.lannora.dictroid.subject.zh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lannora.dictroid.framework.AppSessionService;
import com.lannora.dictroid.host.AndroidHost;
import com.lannora.dictroid.host.HostServices;
import com.lannora.dictroid.host.TestDictionary;
import com.lannora.dictroid.ui.BrowseActivity;
import com.lannora.hanping.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Set;

/** The Chinese subject as the search screen drives it: its search stages and decomposition. */
@RunWith(RobolectricTestRunner.class)
public class ChineseSubjectTest {

    /** A device as a new process of the app finds it, with the test dictionary on its card. */
    static AndroidHost device() {
        AndroidHost.newProcess();
        TestDictionary.install();
        return new AndroidHost();
    }

    /** Launches the app past its welcome dialog, on the search screen. */
    static AndroidHost launch(AndroidHost host) {
        host.launch();
        host.run(60000);
        if (host.dialog() != null) host.dialog().dismiss();
        return host;
    }

    static AndroidHost launch() {
        return launch(device());
    }

    /** Types the text into the search box and returns what the screen then lists. */
    static String search(AndroidHost host, String text) {
        EditText box = host.top().findViewById(R.id.query_edit_text);
        box.setText(text);
        host.run(20000);
        return host.screenText();
    }

    /** Taps a row of the results list and returns the screen it opens. */
    static Activity open(AndroidHost host, int position) {
        ListView list = host.top().findViewById(R.id.ResultsListView);
        list.performItemClick(list.getAdapter().getView(position, null, list), position,
                list.getAdapter().getItemId(position));
        return host.run(20000);
    }

    private static void assertInOrder(String screen, String... parts) {
        int from = 0;
        for (String part : parts) {
            int at = screen.indexOf(part, from);
            assertTrue("'" + part + "' in order in:\n" + screen, at >= 0);
            from = at + part.length();
        }
    }

    @Test
    public void phraseNotInDictionaryIsDecomposedIntoItsWords() throws Exception {
        AndroidHost host = launch();
        String screen = search(host, "中国你");
        assertInOrder(screen, "中国你 zhōng guó nǐ", "<not in dictionary>", "中国 zhōng guó", "China",
                "你 nǐ", "you");
        Field notInDict = AppSessionService.class.getDeclaredField("notInDict");
        notInDict.setAccessible(true);
        Set<?> recorded = (Set<?>) notInDict.get(HostServices.running(AppSessionService.class));
        assertTrue(recorded.toString(), recorded.contains("中国你"));

        Activity entry = open(host, 0);
        assertEquals(BrowseActivity.class, entry.getClass());
        assertInOrder(host.screenText(), "中", "zhōng", "国", "guó", "你", "nǐ",
                "<not in dictionary>");
        // the first character looks up the phrase less its last character
        TextView zhong = ((ViewGroup) entry.findViewById(R.id.ChineseFlowLayout)).getChildAt(0)
                .findViewById(R.id.HanziTextView);
        Spanned text = (Spanned) zhong.getText();
        text.getSpans(0, 1, ClickableSpan.class)[0].onClick(zhong);
        Uri lookup = shadowOf(host.app()).getNextStartedActivity().getData();
        assertEquals("中國+中国+zhong1 guo2", lookup.getQueryParameter("word"));
    }

    @Test
    public void eachStageSearchesItsOwnForm() {
        AndroidHost host = launch();
        // pinyin, then the English definitions, then hanzi: one matching word each
        assertInOrder(search(host, "hao"), "好 hǎo", "good", "你好 nǐ hǎo", "hello");
        String english = search(host, "china");
        assertInOrder(english, "中国 zhōng guó", "China");
        assertFalse(english, english.contains("<not in dictionary>"));
        assertInOrder(search(host, "学生"), "学生 xué sheng", "student");
    }

    @Test
    public void decompositionMarksUnknownCharactersAndSkippedText() {
        AndroidHost host = launch();
        // the longest word at each hanzi wins: 你好 before 好
        assertInOrder(search(host, "你好中国"), "你好中国 nǐ hǎo zhōng guó", "<not in dictionary>",
                "你好 nǐ hǎo", "中国 zhōng guó");
        // a hanzi in no word keeps its place with a "?" reading
        assertInOrder(search(host, "中国猫你"), "中国猫你 zhōng guó ? nǐ", "<not in dictionary>");
        // nothing to compose: no composite entry at all
        String none = search(host, "中猫");
        assertFalse(none, none.contains("<not in dictionary>"));
        // a run of other text becomes an ellipsis, which the entry view shows without a link
        assertInOrder(search(host, "中国x你"), "中国…你 zhōng guó … nǐ", "<not in dictionary>");
        ViewGroup flow = open(host, 0).findViewById(R.id.ChineseFlowLayout);
        for (int i = 0; i < 4; i++) {
            TextView hanzi = flow.getChildAt(i).findViewById(R.id.HanziTextView);
            Spanned text = (Spanned) hanzi.getText();
            assertEquals(text.toString(), i == 2 ? 0 : 1,
                    text.getSpans(0, text.length(), ClickableSpan.class).length);
        }
    }
}
