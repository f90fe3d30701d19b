/*
 * Builds the settings screen in code: list preferences for character type, tone coloring and
 * phonetic system, plus check boxes and entries that appear only when their conditions hold (pro
 * status, a fonts folder, speech recognition, SDK level). Each list is filled from an enum, with
 * constant names as stored values and labels from the label helpers, and each preference sends
 * changes to its own listener class. The theme applied at creation is kept so that reportChanges
 * can flag a theme change in the result. Ad disabling runs for at most a week, bounded by a stored
 * millisecond timestamp.
 */
package com.lannora.dictroid.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.format.DateUtils;

import com.lannora.hanping.app.R;
import com.lannora.dictroid.audio.HanziCharType;
import com.lannora.dictroid.audio.HanziColoring;
import com.lannora.dictroid.audio.HanziPrefs;
import com.lannora.dictroid.audio.PhoneticSystem;
import com.lannora.dictroid.audio.PhoneticSystemPrefs;
import com.lannora.dictroid.framework.AppController;
import com.lannora.dictroid.framework.CustomFontManager;
import com.lannora.dictroid.framework.ThemeMode;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.ErrorReporter;
import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.StringUtils;
import com.lannora.dictroid.util.SummaryListPreference;

import java.text.DateFormat;
import java.util.HashMap;
import java.util.Map;

public class SettingsActivity extends PreferenceActivity {
    
    private static final String TAG = SettingsActivity.class.getSimpleName();
    
    /**
     * Controller from getInstanceWithListener; its prefs member is the preference store read
     * below. It is null until onCreate sets it, hence the check in onPause.
     */
    AppController prefs;
    
    /**
     * Theme applied in onCreate; reportChanges compares it with the current user theme.
     */
    private ThemeMode initialTheme;

    /** @see android.app.Activity#onCreate(android.os.Bundle) */
    @Override public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so it is in place before the activity builds
        // any views.
        initialTheme = AppController.applyTheme(this);
        super.onCreate(savedInstanceState);
        this.prefs = AppController.getInstanceWithListener(this);
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(
                this);
        setPreferenceScreen(root);
        
        HanziPrefs hanziPrefs = HanziPrefs.get(prefs.prefs);
        // No key is set on this list, so the framework does not persist the choice; the new value
        // reaches SearchModeChangeListener. The default value and the summary show the current
        // character type.
        ListPreference searchMode = new ListPreference(this);
        CharSequence[] charTypeLabels =
            enumLabels(HanziCharType.values());
        CharSequence[] charTypes = enumNames(HanziCharType.values());
        searchMode.setEntries(charTypeLabels);
        searchMode.setEntryValues(charTypes);
        searchMode.setDefaultValue(hanziPrefs.getCharType().name());
        searchMode.setTitle(R.string.simplified_or_traditional);
        searchMode.setSummary(charDisplayLabel(hanziPrefs.getCharType()));
        searchMode.setDialogTitle(R.string.simplified_or_traditional);
        searchMode.setOnPreferenceChangeListener(
                new SearchModeChangeListener(this, hanziPrefs, searchMode));
        root.addPreference(searchMode);
        
        // A SummaryListPreference, with the HanziColoring legend serving as both entry label and
        // summary.
        ListPreference searchScope = new SummaryListPreference(this);
        CharSequence[] scopeLabels =
            enumLabels(HanziColoring.values());
        CharSequence[] scopes = enumNames(HanziColoring.values());
        searchScope.setEntries(scopeLabels);
        searchScope.setEntryValues(scopes);
        searchScope.setDefaultValue(hanziPrefs.getColoring().name());
        searchScope.setTitle(R.string.coloring_by_tones);
        searchScope.setSummary(toneColoringLabel(hanziPrefs.getColoring()));
        searchScope.setDialogTitle(R.string.coloring_by_tones);
        searchScope.setOnPreferenceChangeListener(
                new SearchScopeChangeListener(
                        this, hanziPrefs, searchScope));
        root.addPreference(searchScope);
        
        PhoneticSystemPrefs phoneticPrefs =
            PhoneticSystemPrefs.getInstance(prefs.prefs);
        // Labels are each system's label field, and the current system is the default.
        ListPreference phoneticSystem = new ListPreference(this);
        CharSequence[] phoneticSystemLabels =
            enumLabels(PhoneticSystem.values());
        CharSequence[] phoneticSystems = enumNames(PhoneticSystem.values());
        phoneticSystem.setEntries(phoneticSystemLabels);
        phoneticSystem.setEntryValues(phoneticSystems);
        phoneticSystem.setDefaultValue(phoneticPrefs.getPhoneticSystem().name());
        phoneticSystem.setTitle(R.string.phonetic_system);
        phoneticSystem.setSummary(
                phoneticSystemLabel(phoneticPrefs.getPhoneticSystem()));
        phoneticSystem.setDialogTitle(R.string.phonetic_system);
        phoneticSystem.setOnPreferenceChangeListener(
                new SearchLocaleChangeListener(
                        this, phoneticPrefs, phoneticSystem));
        root.addPreference(phoneticSystem);
        
        // Pro only. This box has a key, so the framework stores it under prefAppSubjectResults,
        // false until first set.
        if (prefs.isPro()) {
            CheckBoxPreference preferSubjectResults =
                new CheckBoxPreference(this);
            preferSubjectResults.setTitle(R.string.prefer_chinese_results);
            preferSubjectResults.setKey(
                    "prefAppSubjectResults");
            preferSubjectResults.setDefaultValue(false);
            preferSubjectResults.setSummary(
                    R.string.prefer_chinese_results_summary);
            preferSubjectResults.setOnPreferenceChangeListener(
                    new SettingsChangeListener(this));
            root.addPreference(preferSubjectResults);
        }
            
        
        CheckBoxPreference nightMode = new CheckBoxPreference(this);
        nightMode.setTitle(R.string.night_mode);
        // Checked exactly when the stored user theme is NIGHT.
        nightMode.setDefaultValue(ThemeMode.NIGHT == prefs.getUserTheme());
        nightMode.setOnPreferenceChangeListener(
                new NightModeChangeListener(this));
        root.addPreference(nightMode);
        
        // Offered only when the ZH fonts folder exists; setCustomFontSummary may switch the font
        // off when no file name is set.
        if (AppUtils.getFontsDir(Language.ZH).exists()) {
            CustomFontManager customFont =
                CustomFontManager.getInstance(Language.ZH, prefs.prefs);
            CheckBoxPreference customFontPref = new CheckBoxPreference(this);
            customFontPref.setTitle(R.string.custom_font);
            setCustomFontSummary(customFontPref, customFont);
            customFontPref.setDefaultValue(customFont.isEnabled());
            customFontPref.setOnPreferenceChangeListener(
                    new BooleanPrefChangeListener(this, customFont));
            root.addPreference(customFontPref);
        }
        int sdkLevel = AppUtils.getSdkLevel();
        // Needs a speech recognizer and an SDK level of at most 10 or at least 16, so at level 12
        // the entry is hidden.
        if (prefs.hasSpeechRecognizer && (sdkLevel <= 10 || sdkLevel >= 16)) {
            Preference voiceSettings = new Preference(this);
            voiceSettings.setTitle(R.string.voice_recognition_system_settings);
            voiceSettings.setOnPreferenceClickListener(
                    new PreferenceClickListener(this));
            root.addPreference(voiceSettings);
        }

        // Not offered to pro users or at SDK level 3 or below, where isAdsDisabled is already
        // true.
        if (!prefs.isPro() && AppUtils.getSdkLevel() > 3) {
            CheckBoxPreference adsDisable = new CheckBoxPreference(this);
            adsDisable.setTitle(R.string.disable_ads);
            // -1 means never set. It is not after now, so the box starts enabled with the one-week
            // offer.
            long adsDisabledUntil = prefs.prefs.getLong(
                    "adsDisabledUntilMillis", -1);
            adsDisable.setSummary(adsDisabledSummary(adsDisabledUntil));
            // While a period is running the box is greyed out, so it cannot be changed from here.
            adsDisable.setEnabled(!isAdsDisabledUntil(adsDisabledUntil));
            adsDisable.setOnPreferenceChangeListener(
                    new AdsDisablePreferenceListener(this, adsDisable));
            root.addPreference(adsDisable);
        }
    }
    
    /** Display the voice recognition settings from the system */
    final void openVoiceSearchSettings() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        // The package depends only on the SDK level (the first below 11, otherwise the second),
        // and the activity class name is the same for both.
        String voiceSearchPackage = 
            (AppUtils.getSdkLevel() < 11)
                ? "com.google.android.voicesearch"
                : "com.google.android.googlequicksearchbox"; 
        intent.setClassName(voiceSearchPackage, 
                "com.google.android.voicesearch.VoiceSearchPreferences");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException err) {
            Map<String, String> details = 
                new HashMap<String, String>();
            details.put("sdkLevel", String.valueOf(AppUtils.getSdkLevel()));
            details.put("packageName", voiceSearchPackage);
            ErrorReporter.logErrorWithDetails("voiceRecognitionSettingsActivity"
                + "Error", err, details, this);
            prefs.showToastRes(R.string.unable_to_launch_settings);
        }
    }
    
    /**
     * Shows the font file name. A blank name shows the touch-to-refresh text and also switches the
     * custom font off, so this call changes state as well as the display.
     */
    final void setCustomFontSummary(Preference customFontPref, 
                CustomFontManager customFont) {
        String val = customFont.getFilename();
        if (StringUtils.isBlank(val)) {
            val = getString(R.string.touch_to_refresh);
            customFont.setEnabled(false);
        }
        customFontPref.setSummary(val);
    }
    
    /** @see android.app.Activity#onPause() */
    @Override public void onPause() {
        // Marks the preference store inactive when the screen leaves the foreground.
        if (this.prefs != null) this.prefs.prefs.setActive(false);
        super.onPause();
    }
    
    /** @see android.app.Activity#onDestroy() */
    @Override public void onDestroy() {
        AppController.resetAnalytics(this);
        super.onDestroy();
    }

    /**
     * Builds the result for the caller. somethingChanged is always true, themeChanged is added
     * only when the user theme differs from the one applied in onCreate, and the code is
     * RESULT_OK.
     */
    final void reportChanges() {
        Intent result = new Intent();
        result.putExtra("somethingChanged", true);
        if (prefs.getUserTheme() != initialTheme)
            result.putExtra("themeChanged", true);
        setResult(RESULT_OK, result);
    }
    
    /**
     * Stored values are enum names in declaration order and match enumLabels index by index, so
     * entry i and value i name the same constant.
     */
    private static CharSequence[] enumNames(Enum[] enums) {
        CharSequence[] names = new CharSequence[enums.length];
        for (int i = 0; i < enums.length; ++i) {
            names[i] = enums[i].name();
        }
        return names;
    }
    
    /**
     * An instance method because character-type labels are string resources resolved with
     * getString; any enum outside the three handled types falls back to String.valueOf.
     */
    private CharSequence[] enumLabels(Enum[] enums) {
        CharSequence[] names = new CharSequence[enums.length];
        for (int i = 0; i < enums.length; ++i) {
            Enum val = enums[i];
            if (val instanceof HanziCharType) {
                names[i] = this.getString(
                        charDisplayLabel((HanziCharType) val));
            } else if (val instanceof HanziColoring) {
                names[i] = toneColoringLabel((HanziColoring) val);
            } else if (val instanceof PhoneticSystem) {
                names[i] = phoneticSystemLabel((PhoneticSystem) val);
            } else names[i] = String.valueOf(val);
        }
        return names;
    }
    
    /**
     * Returns a string resource id, not text; an unhandled constant throws IllegalStateException.
     */
    static int charDisplayLabel(HanziCharType charType) {
        switch (charType) {
        case SIMP_TRAD: return R.string.simp_trad;
        case TRAD_SIMP: return R.string.trad_simp;
        case SIMP: return R.string.simp_only;
        case TRAD: return R.string.trad_only;
        default: throw new IllegalStateException(
                "Unknown char display type: " + charType);
        }
    }
    
    /**
     * Shows the end time when isAdsDisabled holds, which also covers pro users and low SDK levels.
     * formatSameDayTime gives only the time when the end falls today, and the date otherwise.
     */
    CharSequence adsDisabledSummary(long adsDisabledUntil) {
        return isAdsDisabled(prefs)
                ? getString(R.string.ads_disabled_until_X,
                    DateUtils.formatSameDayTime(adsDisabledUntil,
                            System.currentTimeMillis(),
                            DateFormat.MEDIUM, DateFormat.MEDIUM))
                : getString(R.string.disable_ads_for_one_week);
    }
    
    /** @return true if the user is Pro, the SDK level is below 4, or the user
     *             has clicked to disable ads in the last week */
    public static boolean isAdsDisabled(AppController prefs) {
        return prefs.isPro()
                || AppUtils.getSdkLevel() < 4
                || isAdsDisabledUntil(
                        prefs.prefs.getLong(
                                "adsDisabledUntilMillis", -1));
    }
    
    /**
     * True only for an end strictly after now and at most one week ahead. With now =
     * 1,000,000,000, an end of 1,086,400,000 is true. An end of 1,700,000,000 gives 1,700,000,000
     * - 604,800,000 = 1,095,200,000 > now, so it is false, and -1 is false too.
     */
    private static boolean isAdsDisabledUntil(long adsDisabledUntil) {
        long now = System.currentTimeMillis();
        // disabling lasts at most one week
        return adsDisabledUntil > now
                && (adsDisabledUntil - 604800000L
                        <= now);
    }
    
    static CharSequence toneColoringLabel(HanziColoring coloring) {
        return coloring.buildLegend();
    }
    
    static String phoneticSystemLabel(PhoneticSystem system) {
        return system.label;
    }
    
}
