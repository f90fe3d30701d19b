/*
 * Opens the settings screen from the search screen's options menu, changes preferences by tapping
 * their rows as a user would, goes back, and checks both the result the settings screen returns
 * and how the search screen behaves afterwards. setUp gives each test a fresh process with the
 * dictionary, closes any first-run dialog, and leaves the search screen on top. The row, pref, tap
 * and choose helpers find a preference by its shown title in the root adapter of the
 * PreferenceActivity that is on top, so they work only while settings is the front screen. Back on
 * the search screen, the search and colorOf helpers read the results as text and as span colours.
 */
package com.lannora.dictroid.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lannora.dictroid.host.AndroidHost;
import com.lannora.dictroid.host.TestDictionary;
import com.lannora.dictroid.util.EmberPreferences;
import com.lannora.hanping.app.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

/** The settings screen as the search screen's menu opens it, and what its choices change. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private AndroidHost host;

    @Before
    public void setUp() {
        AndroidHost.newProcess();
        TestDictionary.install();
        host = new AndroidHost();
        host.launch();
        host.run(60000);
        // A fresh process may or may not show a first-run dialog, so it is closed only when one is
        // present.
        if (host.dialog() != null) host.dialog().dismiss();
    }

    /** Opens a menu item of the front screen by its title, as the menu key and a tap do. */
    static Activity menu(AndroidHost host, int titleRes) {
        Activity activity = host.top();
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        String title = activity.getString(titleRes);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.contentEquals(item.getTitle())) activity.onOptionsItemSelected(item);
        }
        return host.run(20000);
    }

    /** The settings row with the given title: its position. */
    private int row(int titleRes) {
        PreferenceScreen screen = ((PreferenceActivity) host.top()).getPreferenceScreen();
        for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
            Preference pref = (Preference) screen.getRootAdapter().getItem(i);
            if (host.app().getString(titleRes).contentEquals(pref.getTitle())) return i;
        }
        throw new AssertionError("No setting " + host.app().getString(titleRes));
    }

    private Preference pref(int titleRes) {
        return (Preference) ((PreferenceActivity) host.top()).getPreferenceScreen()
                .getRootAdapter().getItem(row(titleRes));
    }

    /** Taps the settings row with the given title. */
    private Preference tap(int titleRes) {
        int row = row(titleRes);
        ((PreferenceActivity) host.top()).getListView().performItemClick(null, row, row);
        host.run(10000);
        return pref(titleRes);
    }

    /** Taps a list setting and picks the choice whose label starts with the given text. */
    private void choose(int titleRes, String label) {
        tap(titleRes);
        ListView choices = ((AlertDialog) host.dialog()).getListView();
        for (int i = 0; i < choices.getCount(); i++) {
            if (String.valueOf(choices.getItemAtPosition(i)).startsWith(label)) {
                choices.performItemClick(null, i, i);
                host.run(10000);
                return;
            }
        }
        throw new AssertionError("No choice " + label);
    }

    /**
     * Returns the whole screen's text rather than only the result rows, so headings and readings
     * can be checked too.
     */
    private String search(String text) {
        ((EditText) host.top().findViewById(R.id.query_edit_text)).setText(text);
        host.run(20000);
        return host.screenText();
    }

    @Test
    public void choicesChangeTheResultsAndAdsStayOffForAWeek() {
        Activity search = host.top();
        menu(host, R.string.settings_menu);
        assertTrue(host.top() instanceof SettingsActivity);
        String screen = host.screenText();
        // Simplified only is the starting choice, and its label is shown under the setting.
        assertTrue(screen, screen.contains(host.app().getString(R.string.simp_only)));
        // the Pro app's "prefer Chinese results" is not offered
        assertFalse(screen, screen.contains(host.app().getString(R.string.prefer_chinese_results)));
        choose(R.string.simplified_or_traditional, host.app().getString(R.string.trad_only));
        // Picks the phonetic choice whose label begins with the first bopomofo letter.
        choose(R.string.phonetic_system, "ㄅ");
        choose(R.string.coloring_by_tones, "12345 pleco");
        screen = host.screenText();
        assertTrue(screen, screen.contains(host.app().getString(R.string.trad_only)));
        long before = System.currentTimeMillis();
        // Tapping the ads box checks it and then disables it, so it cannot be unchecked during the
        // week it lasts.
        CheckBoxPreference ads = (CheckBoxPreference) tap(R.string.disable_ads);
        assertTrue(ads.isChecked());
        assertFalse(ads.isEnabled());
        long until = EmberPreferences.getInstance(host.app()).getLong("adsDisabledUntilMillis", -1);
        long week = 7 * 24 * 3600 * 1000L;
        // The stored end time must fall between a week after the tap started and a week after now.
        // For example, if the tap starts at t and ends at t plus 5 ms, any value from t plus
        // 604800000 to t plus 604800005 passes.
        assertTrue(until >= before + week && until <= System.currentTimeMillis() + week);
        Activity settings = host.top();
        settings.onBackPressed();
        host.run(20000);
        // Content choices report somethingChanged without themeChanged, so the same search
        // activity stays on top instead of being recreated.
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertTrue(shadowOf(settings).getResultIntent().getBooleanExtra("somethingChanged", false));
        assertFalse(shadowOf(settings).getResultIntent().hasExtra("themeChanged"));
        assertSame(search, host.top());
        assertTrue(SettingsActivity.isAdsDisabled(
                com.lannora.dictroid.framework.AppController.getInstance(host.app())));

        screen = search("zhongguo");
        // The results follow all three choices: the traditional form appears, readings are in
        // bopomofo with a tone mark, and there is no pinyin.
        assertTrue(screen, screen.contains("中國"));
        assertFalse(screen, screen.contains("中国"));
        assertTrue(screen, screen.contains("ㄓㄨㄥ ㄍㄨㄛˊ"));
        assertFalse(screen, screen.contains("zhōng"));
        // Pleco's tone colours: first tone red, second green
        assertEquals(Color.rgb(208, 0, 32), colorOf("中國", 0));
        assertEquals(Color.rgb(48, 176, 48), colorOf("中國", 1));
    }

    /** The colour in which the results row showing the word draws its character at index. */
    private int colorOf(String word, int index) {
        ListView results = host.top().findViewById(R.id.ResultsListView);
        for (int i = 0; i < results.getChildCount(); i++) {
            if (!(results.getChildAt(i) instanceof TextView)) continue;
            CharSequence text = ((TextView) results.getChildAt(i)).getText();
            int at = text.toString().indexOf(word);
            if (at < 0 || !(text instanceof Spanned)) continue;
            TextPaint paint = new TextPaint();
            for (CharacterStyle span : ((Spanned) text).getSpans(at + index, at + index + 1,
                    CharacterStyle.class)) {
                span.updateDrawState(paint);
            }
            return paint.getColor();
        }
        throw new AssertionError("No row shows " + word);
    }

    @Test
    public void nightModeRestartsTheSearchScreenInTheNightTheme() {
        Activity search = host.top();
        // The search screen starts in the light theme.
        assertEquals(R.style.Theme_Light, search.getThemeResId());
        menu(host, R.string.settings_menu);
        CheckBoxPreference night = (CheckBoxPreference) tap(R.string.night_mode);
        assertTrue(night.isChecked());
        Activity settings = host.top();
        settings.onBackPressed();
        host.run(20000);
        // Night mode reports themeChanged, and the search screen is replaced by a new
        // SearchActivity in the night theme.
        assertTrue(shadowOf(settings).getResultIntent().getBooleanExtra("themeChanged", false));
        assertTrue(host.top() instanceof SearchActivity);
        assertNotSame(search, host.top());
        assertEquals(R.style.Theme_Night, host.top().getThemeResId());
        menu(host, R.string.settings_menu);
        // Settings opened from the recreated screen also use the night theme, and the box stays
        // checked, so the choice was stored.
        assertEquals(R.style.Theme_Night, host.top().getThemeResId());
        assertTrue(((CheckBoxPreference) pref(R.string.night_mode)).isChecked());
    }
}
