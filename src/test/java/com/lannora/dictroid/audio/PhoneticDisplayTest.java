/*
 * Checks how readings and hanzi reach the screen. One test writes the zhuyin system and the
 * traditional-with-simplified script into preferences before launch, then looks for both in the
 * results of a typed query. The other calls the display formatters directly.
 */
package com.lannora.dictroid.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.lannora.dictroid.host.AndroidHost;
import com.lannora.dictroid.host.TestDictionary;
import com.lannora.dictroid.util.EmberPreferences;
import com.lannora.hanping.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Readings shown in tone marks or zhuyin, and hanzi in the chosen script. */
@RunWith(RobolectricTestRunner.class)
public class PhoneticDisplayTest {

    @Test
    public void resultsShowZhuyinAndTraditionalWithSimplifiedAsChosen() {
        // A fresh process and the installed test dictionary come before the host and preferences
        // are created.
        AndroidHost.newProcess();
        TestDictionary.install();
        AndroidHost host = new AndroidHost();
        EmberPreferences prefs = EmberPreferences.getInstance(host.app());
        PhoneticSystemPrefs.getInstance(prefs).setPhoneticSystem(PhoneticSystem.ZHUYIN);
        HanziPrefs.get(prefs).setCharType(HanziCharType.TRAD_SIMP);
        host.launch();
        host.run(60000);
        // A dialog shown on top is dismissed so the query field can be typed into.
        if (host.dialog() != null) host.dialog().dismiss();
        ((EditText) host.top().findViewById(R.id.query_edit_text)).setText("xuesheng");
        host.run(20000);
        String screen = host.screenText();
        // The neutral-tone syllable shows with the ˙ mark in front, as in the zhuyin line of the
        // next test.
        assertTrue(screen, screen.contains("ㄒㄩㄝˊ ˙ㄕㄥ"));
        // With TRAD_SIMP the traditional form comes first, so 學生 appears on screen.
        assertTrue(screen, screen.contains("學生"));
    }

    @Test
    public void toneMarksZhuyinAndScriptRules() {
        // One reading covers tones 1 to 5, the u: and v spellings of ü, the syllable ng and a
        // toneless ma.
        String reading = "ni3 hao3 xue2 sheng5 lu:4 lv4 ng2 ma";
        // In pinyin the fifth tone loses its digit and gets no mark, and both lu:4 and lv4 end as
        // lǜ.
        assertEquals("nǐ hǎo xué sheng lǜ lǜ ńg ma", PhoneticSystem.PINYIN.formatForDisplay(reading));
        assertEquals("ㄋㄧˇ ㄏㄠˇ ㄒㄩㄝˊ ˙ㄕㄥ ㄌㄩˋ ㄌㄩˋ ㄫˊ ㄇㄚ",
                PhoneticSystem.ZHUYIN.formatForDisplay(reading));
        // PIN1YIN1 leaves the reading as it is, and NONE shows nothing.
        assertEquals(reading, PhoneticSystem.PIN1YIN1.formatForDisplay(reading));
        assertEquals("", PhoneticSystem.NONE.formatForDisplay(reading));
        // Capitals keep their case under the mark, and xyz3, which is not pinyin, keeps its digit.
        assertEquals("Bēi liù guǐ xyz3", PhoneticSystem.PINYIN.formatForDisplay("Bei1 liu4 gui3 xyz3"));

        // render takes the traditional form, then the simplified one. The mixed types add the
        // other script in brackets, with a dash for each character that is the same in both.
        assertEquals("学生", HanziCharType.SIMP.render("學生", "学生", false));
        assertEquals("学生 [學-]", HanziCharType.SIMP_TRAD.render("學生", "学生", false));
        assertEquals("國家 [国-]", HanziCharType.TRAD_SIMP.render("國家", "国家", false));
        // A true last argument leaves out the bracketed part.
        assertEquals("國家", HanziCharType.TRAD_SIMP.render("國家", "国家", true));
        // renderWithSeparator puts the separator before the bracket, with a leading space and a
        // full-width dash.
        assertEquals(" 國家\n[国－]", HanziCharType.TRAD_SIMP.renderWithSeparator("國家", "国家", "\n"));
        // With no traditional form, TRAD shows the simplified one in brackets.
        assertEquals("[好]", HanziCharType.TRAD.render(null, "好", false));
    }
}
