/*
 * Renders Chinese dictionary entries as styled text. Hanzi come from the entry key, chosen as
 * traditional or simplified by the character type setting. Each character is colored by the tone
 * of its syllable and, when suffixes are requested, made a lookup link for the word from that
 * point on. Pinyin is converted to the chosen phonetic system and set smaller and raised after the
 * hanzi. Free text has its hanzi runs linked through linkifyText, and buildShareText makes a
 * plain-text form for sharing. The static helpers take their settings as arguments, so they work
 * without an instance.
 */
package com.lannora.dictroid.subject.zh;

import android.net.Uri;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.TypefaceSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lannora.dictroid.audio.HanziCharType;
import com.lannora.dictroid.audio.HanziColoring;
import com.lannora.dictroid.audio.HanziPrefs;
import com.lannora.dictroid.audio.HanziUtil;
import com.lannora.dictroid.audio.PhoneticSystem;
import com.lannora.dictroid.audio.PhoneticSystemPrefs;
import com.lannora.dictroid.audio.PinyinTable;
import com.lannora.dictroid.manager.DictContainer;
import com.lannora.dictroid.manager.DictUtils;
import com.lannora.dictroid.entry.Entry;
import com.lannora.dictroid.entry.EntryKey;
import com.lannora.dictroid.entry.EntryRenderer;
import com.lannora.dictroid.framework.ViewCallback;
import com.lannora.dictroid.query.MatchType;
import com.lannora.dictroid.subject.SubjectHelper;
import com.lannora.dictroid.subject.zh.model.AbstractChineseEntry;
import com.lannora.dictroid.subject.zh.model.ChineseEntryHolder;
import com.lannora.dictroid.subject.zh.model.ChineseTerm;
import com.lannora.dictroid.util.LinkStyler;
import com.lannora.dictroid.util.Pair2;
import com.lannora.dictroid.util.StringUtils;
import com.lannora.dictroid.util.StyledClickableSpan;

import java.util.regex.Matcher;

/**
 * Formats Chinese entries: their traditional/simplified forms and their pronunciations.
 */
public class ZhEntryFormatter implements EntryRenderer {

    private static final String TAG = ZhEntryFormatter.class.getSimpleName();

    /**
     * Supplies the character type and tone coloring used by getKeyText and formatDetail.
     */
    private final HanziPrefs settings;

    /**
     * Its shouldUnderline decides whether formatDetail adds a default typeface span to the pinyin.
     */
    private final LinkStyler fontSettings;

    /**
     * Supplies the phonetic system used for pinyin conversion and share text.
     */
    private final PhoneticSystemPrefs options;

    public ZhEntryFormatter(HanziPrefs settings,
                            PhoneticSystemPrefs options, LinkStyler fontSettings) {
        this.settings = settings;
        this.options = options;
        this.fontSettings = fontSettings;
    }

    /**
     * Only ChineseEntryHolder entries are accepted, and any other type throws
     * IllegalArgumentException. The key text is the share text built with the current settings.
     */
    @Override
    public CharSequence getKeyText(Entry entry) {
        if (!(entry instanceof ChineseEntryHolder)) {
            throw new IllegalArgumentException("unexpected entry type: "
                                               + entry.getClass());
        }
        final ChineseEntryHolder zh = (ChineseEntryHolder) entry;
        return buildShareText(zh, settings.getCharType(), options.getPhoneticSystem());
    }

    /**
     * Builds a plain text for sharing, with hash tags appended while it stays within 140 characters.
     */
    public static String buildShareText(ChineseEntryHolder entry, HanziCharType charType,
                                        PhoneticSystem displayStyle) {
        // A null entry gives an empty string. Otherwise the text is hanzi, pinyin and, if not
        // blank, the headline from the entry's own renderer, each on its own line. Each tag is
        // added only if the result stays within 140 characters, and only after the previous tag
        // fit. For example, a 125-character text takes the first 9-character tag to 134 and then
        // stops, since the next tag would reach 143.
        String text = null;
        if (entry == null) {
            text = "";
        } else {
            final EntryRenderer formatter = SubjectHelper.resolveEntry(entry);
            final StringBuilder textBuilder = new StringBuilder();
            final ChineseTerm key = entry.getTerm();
            final CharSequence hanzi = charType.render(key.getPrimaryKey(),
                    key.getSecondaryKey(), false);
            textBuilder.append(hanzi);
            textBuilder.append("\n" + key.formatPinyin(displayStyle));
            final CharSequence definition = formatter.getHeadline(entry);
            if (!StringUtils.isBlank(definition)) {
                textBuilder.append("\n" + definition);
            }
            final String hashTag = " #hanping";
            if (textBuilder.length() + hashTag.length() <= 140) {
                textBuilder.append(hashTag);
                final String hashTagAndroid = " #android";
                if (textBuilder.length() + hashTagAndroid.length() <= 140) {
                    textBuilder.append(hashTagAndroid);
                    final String hashTagChinese = " #chinese";
                    if (textBuilder.length() + hashTagChinese.length() <= 140) {
                        textBuilder.append(hashTagChinese);
                    }
                }
            }
            text = textBuilder.toString();
        }
        return text;
    }

    /**
     * A blank label becomes an empty headline.
     */
    @Override
    public CharSequence getHeadline(Entry entry) {
        final String gloss = entry.getLabel();
        if (StringUtils.isBlank(gloss)) {
            return "";
        } else {
            return gloss;
        }
    }

    /**
     * Non-ChineseEntryHolder entries throw IllegalArgumentException. showTranslationLabel is
     * passed to buildEntryText as its suffix flag, so it decides whether the hanzi carry lookup
     * links. The pinyin comes from the key's tertiary key.
     */
    @Override
    public CharSequence formatDetail(Entry entry, boolean showTranslationLabel, boolean showDivider, CharSequence translationLabel) {
        if (!(entry instanceof ChineseEntryHolder)) {
            throw new IllegalArgumentException(
                    "entry is wrong type: " + entry);
        }
        final ChineseEntryHolder zhEntry = (ChineseEntryHolder) entry;
        final String pinyin = entry.getKey().getTertiaryKey();
        final SpannableStringBuilder descriptionBuilder = new SpannableStringBuilder();
        final CharSequence entryText = buildEntryText(zhEntry, settings.charType, settings.coloring,
                showTranslationLabel);
        descriptionBuilder.append(entryText);
        // Set before anything else is appended, so it covers the hanzi text built so far.
        descriptionBuilder.setSpan(new RelativeSizeSpan(2.5f), 0, descriptionBuilder.length(), 0);
        final String pinyinText = applyPinyinMode(pinyin);
        // With no phonetic system the pinyin is empty, and then neither translationLabel nor
        // pinyin is appended.
        if (!StringUtils.isBlank(pinyinText)) {
            descriptionBuilder.append(translationLabel);

            // Marks where the pinyin begins, so the size, superscript and typeface spans cover
            // only the pinyin.
            final int definitionEnd = descriptionBuilder.length();
            descriptionBuilder.append(pinyinText);
            descriptionBuilder.setSpan(new RelativeSizeSpan(1.15f), definitionEnd,
                    descriptionBuilder.length(), 0);
            // add superscript to pinyin
            descriptionBuilder.setSpan(new SuperscriptSpan(), definitionEnd,
                    descriptionBuilder.length(), 0);

            if (fontSettings.shouldUnderline()) {
                descriptionBuilder.setSpan(new TypefaceSpan("default"),
                        definitionEnd, descriptionBuilder.length(), 0);
            }
        }
        return descriptionBuilder;
    }

    /**
     * Converts the pinyin to the chosen phonetic system; empty when none is chosen.
     */
    private String applyPinyinMode(String pinyin) {
        final PhoneticSystem phoneticSystem = options.getPhoneticSystem();
        final String pinyinText;
        if (PhoneticSystem.NONE == phoneticSystem) {
            pinyinText = "";
        } else if (PhoneticSystem.PIN1YIN1 != phoneticSystem) {
            pinyinText = phoneticSystem.formatForDisplay(pinyin);
        } else {
            // PhoneticSystem.PIN1YIN1 means no change
            pinyinText = pinyin;
        }
        return pinyinText;
    }

    /**
     * Labels go through linkifyText with no dictionary and no view. The spans therefore open words
     * without a dictionary URI, and the caller must give the TextView a LinkMovementMethod for
     * them to respond to taps.
     */
    @Override
    public CharSequence formatText(Entry entry, TextView targetView) {
        final CharSequence text;
        if (StringUtils.isBlank(entry.getLabel())) {
            text = "";
        } else {
            text = linkifyText(entry.getLabel(), null, targetView);
        }
        return text;
    }

    /**
     * Maps each syllable to the color of its tone.
     */
    public static int[] mapToneColors(String[] syllables, int[] colors) {
        // colors is indexed by each syllable's tone index, so it needs an entry for every index
        // PinyinTable.toneIndex can return. The result holds one color per syllable, in order.
        final int[] toneColors = new int[syllables.length];
        for (int i = 0; i < syllables.length; i++) {
            final int toneIndex = PinyinTable.toneIndex(syllables[i]);
            toneColors[i] = colors[toneIndex];
        }
        return toneColors;
    }

    /**
     * Turns each hanzi match in the text into a clickable span.
     *
     * @param dict may be null
     * @param targetView may be null
     */
    public static CharSequence linkifyText(String text,
                                           DictContainer dict, TextView targetView) {
        final CharSequence cs;
        if (StringUtils.isBlank(text)) {
            cs = "";
        } else {
            // With no dictionary the spans get a null URI, which ExternalLinkSpan passes on as it
            // is.
            final Uri uri;
            if (dict == null) {
                uri = null;
            } else {
                uri = DictUtils.getUri(dict);
            }
            // link all hanzi matches
            final Matcher matcher = HanziUtil.HANZI_PATTERN.matcher(text);
            final SpannableStringBuilder sb = new SpannableStringBuilder();
            int lastEnd = 0;
            while (matcher.find()) {
                // Copies the text up to the end of this match. The builder then always mirrors the
                // text up to lastEnd, so the match's start and end are valid builder offsets.
                sb.append(text.substring(lastEnd, matcher.end()));
                lastEnd = matcher.end();
                final ClickableSpan span = createLinkSpan(matcher.group(),
                        StyledClickableSpan.COLOR_RED, uri);
                sb.setSpan(span, matcher.start(), matcher.end(), 0);
            }
            // append the rest
            sb.append(text.substring(lastEnd));
            cs = sb;
            // lastEnd above zero means at least one match was linked. Only then is the view given
            // a LinkMovementMethod, since clickable spans react to taps only through it, and only
            // if the view has links clickable and no such method yet.
            if (lastEnd > 0 && targetView != null) {
                final MovementMethod mm = targetView.getMovementMethod();
                if (((mm == null) || !(mm instanceof android.text.method.LinkMovementMethod))
                    && (targetView.getLinksClickable())) {
                    targetView
                            .setMovementMethod(android.text.method.LinkMovementMethod
                                    .getInstance());
                }
            }
        }
        return cs;
    }

    /**
     * @param uri optional
     */
    public static ClickableSpan createLinkSpan(String text,
                                               int foregroundColor, Uri uri) {
        // Hanzi links are ExternalLinkSpans with the matched text as the word; uri may be null.
        return new ExternalLinkSpan(foregroundColor, uri, text);
    }

    /**
     * Wraps a DictionaryLinkSpan that looks up word, pinyin and definition with the given match
     * type; a null uri makes the span ask the ZH subject for its URI.
     */
    public static ClickableSpan createLookupSpan(String word, String pinyin,
                                                 String definition, MatchType mode,
                                                 int foregroundColor, Uri uri) {
        return new DictionaryLinkSpan(foregroundColor, uri, mode, word, pinyin,
                definition);
    }

    /**
     * Builds for each syllable the text of the syllables from it to the end; the first one drops the last syllable.
     */
    public static String[] buildSuffixes(String[] syllables) {
        // Walking backwards, suffix gains one syllable per step. For [ni3, hao3, ma5], index 2
        // gets ma5 and index 1 gets hao3 ma5. At index 0 the text is " ni3 hao3 ma5", whose space
        // before the last syllable is at 9, so cutting there leaves ni3 hao3. A single syllable is
        // kept whole, and an empty array gives an empty result.
        final String[] suffixes;
        if (syllables.length == 0) {
            suffixes = new String[0];
        } else {
            suffixes = new String[syllables.length];
            if (syllables.length == 1) {
                suffixes[0] = syllables[0];
            } else {
                // iterate in inverse order
                int i = suffixes.length - 1;
                String suffix = "";
                while (i >= 0) {
                    suffix = " " + syllables[i] + suffix;
                    if (i == 0) {
                        // Starting at length minus 2 finds the space in front of the last
                        // syllable, which is at least one character long.
                        int spaceIndex = suffix.lastIndexOf(' ',
                                suffix.length() - 2);
                        suffix = suffix.substring(0, spaceIndex + 1);
                    }
                    suffixes[i] = suffix.trim();
                    i--;
                }
            }
        }
        return suffixes;
    }

    /**
     * The cast is unchecked, so a non-ChineseEntryHolder entry throws ClassCastException. View
     * building is left to EntryViewFactory with this renderer and its settings.
     */
    @Override
    public View inflateView(Entry entry, LayoutInflater inflater,
                            ViewCallback callback) {
        final ChineseEntryHolder zhEntry = (ChineseEntryHolder) entry;
        return EntryViewFactory.createView(zhEntry, inflater,
                callback, settings, options, fontSettings, this);
    }

    /**
     * Resolves the dictionary to its URI through DictUtils.getUri, then formats with that URI.
     */
    public static CharSequence formatPinyin(String pinyin, boolean isSimplified, int[] colors,
                                            DictContainer dict, String[] suffices) {
        return formatPinyinWithUri(pinyin, isSimplified, colors,
                DictUtils.getUri(dict), suffices);
    }

    /**
     * Colors each character with its tone color and, when suffixes are given, adds lookup spans.
     *
     * @param uri may be null
     */
    public static CharSequence formatPinyinWithUri(String pinyin, boolean isSimplified,
                                                   int[] colors, Uri uri, String[] suffices) {
        // The text is returned unstyled when it has fewer chars than colors, or when the colors
        // run out before its end. Each code point gets the next color. With suffixes given, it
        // also gets a lookup span for the text from there on, or for the text minus its last char
        // at the first position. A '-' or a text of one code point gets no lookup span. When
        // isSimplified is true the lookup text is passed as the word, otherwise as pinyin, with
        // suffices at the color index as the definition.
        final CharSequence cs;
        if (pinyin.length() < colors.length) {
            cs = pinyin;
        } else {
            final SpannableString ss = new SpannableString(pinyin);
            int colorIndex = 0;
            int pronunciationIndex = 0;
            while (colorIndex < colors.length && pronunciationIndex < pinyin.length()) {
                final int color = colors[colorIndex];
                final int codePoint = pinyin.codePointAt(pronunciationIndex);
                final int codePointCount = StringUtils.codePointCount(pinyin);
                final String suffixPinyin;
                if (codePointCount == 1 || codePoint == '-') {
                    suffixPinyin = null;
                } else {
                    // For 你好吗 with three colors, position 0 looks up 你好, position 1 looks up 好吗
                    // and position 2 looks up 吗.
                    if (pronunciationIndex > 0) {
                        suffixPinyin = pinyin.substring(pronunciationIndex);
                    } else {
                        suffixPinyin = pinyin.substring(0, pinyin.length() - 1);
                    }
                }
                // Advancing by charCount keeps a surrogate pair inside one span, while colorIndex
                // moves by one per code point.
                final int charCount = Character.charCount(codePoint);
                if (suffices != null && suffixPinyin != null) {
                    final String suffix = colorIndex < suffices.length ? suffices[colorIndex] : null;
                    final String suffixWord = isSimplified ? suffixPinyin : null;
                    final String suffixTypings = isSimplified ? null : suffixPinyin;
                    final MatchType matchType = MatchType.INVERSE_PREFIX_DEEP;
                    final ClickableSpan span = createLookupSpan(suffixWord, suffixTypings,
                            suffix, matchType, color, uri);
                    ss.setSpan(span, pronunciationIndex, pronunciationIndex + charCount, 0);
                }
                final ForegroundColorSpan span = new ForegroundColorSpan(color);
                ss.setSpan(span, pronunciationIndex, pronunciationIndex + charCount, 0);
                colorIndex++;
                pronunciationIndex += charCount;
            }
            // Leftover text means the colors ran out first, so the partial spans are dropped and
            // the plain text is returned.
            if (pronunciationIndex < pinyin.length()) {
                Log.w(TAG, "The primary hanzi is longer than the pinyin: " + pinyin);
                // use default string
                cs = pinyin;
            } else {
                cs = ss;
            }
        }
        return cs;
    }

    /**
     * Builds the tone colored hanzi text, with the other form in brackets when present.
     */
    public static CharSequence buildEntryText(ChineseEntryHolder entry, HanziCharType hanziType,
                                              HanziColoring coloring, boolean showSuffix) {
        // Only AbstractChineseEntry entries carry a dictionary; other entries pass a null
        // dictionary to formatPinyin.
        DictContainer dict = null;
        if (entry instanceof AbstractChineseEntry) {
            final AbstractChineseEntry chineseEntry = (AbstractChineseEntry) entry;
            dict = chineseEntry.getDictionary();
        }
        final ChineseTerm key = entry.getTerm();
        final String[] syllables = key.getSyllables();
        // One color per syllable. formatPinyin applies them one per character, so the hanzi count
        // must equal the syllable count for coloring to apply; otherwise the text stays plain.
        final int[] colors = mapToneColors(syllables, coloring.colors);
        final String[] suffices;
        if (showSuffix) {
            suffices = buildSuffixes(syllables);
        }
        else {
            suffices = null;
        }
        // noAnnotation false lets the other form appear for mixed character types or when the
        // primary form is blank.
        final Pair2<String, String> key2 = resolvePronunciation(entry.getTerm(), hanziType, false);
        final SpannableStringBuilder descriptionBuilder = new SpannableStringBuilder();
        if (!StringUtils.isBlank(key2.first)) {
            CharSequence hanzi = formatPinyin(key2.first, hanziType.includesTraditional(), colors, dict,
                    suffices);
            descriptionBuilder.append(hanzi);
        }
        // The other form follows in brackets, after a space when a primary form was written. Its
        // flag is the opposite of the primary's, so its lookup text goes to the other argument of
        // the lookup span.
        if (!StringUtils.isBlank(key2.second)) {
            CharSequence hanzi = formatPinyin(key2.second, !hanziType.includesTraditional(), colors, dict,
                    suffices);
            if (descriptionBuilder.length() > 0) {
                descriptionBuilder.append(' ');
            }
            descriptionBuilder.append("[").append(hanzi).append(']');
        }
        return descriptionBuilder;
    }

    /**
     * @return Pair first is the primary text, second is the annotated other text or null
     */
    private static Pair2<String, String> resolvePronunciation(EntryKey key,
                                                              HanziCharType hanziType, boolean noAnnotation) {
        // The other form is left out only when the primary text is not blank and either
        // noAnnotation is set or the type is not mixed; a blank primary always brings in the other
        // form.
        final String primaryText = selectText(key, hanziType);
        final String secondaryText;
        if ((noAnnotation || !hanziType.isMixed()) && !StringUtils.isBlank(primaryText)) {
            secondaryText = null;
        } else {
            secondaryText = selectTextWithAnnotation(key, hanziType, primaryText);
        }
        return Pair2.of(primaryText, secondaryText);
    }

    /**
     * includesTraditional picks the primary key, otherwise the secondary key is used.
     */
    private static String selectText(EntryKey key, HanziCharType hanziType) {
        final String primaryText;
        if (hanziType.includesTraditional()) {
            primaryText = key.getPrimaryKey();
        } else {
            primaryText = key.getSecondaryKey();
        }
        return primaryText;
    }

    /**
     * @param primaryText may be null
     */
    private static String selectTextWithAnnotation(EntryKey key,
                                                   HanziCharType hanziType, String primaryText) {
        // Takes the key that selectText did not pick. When primary text exists, that key is masked
        // against it with HanziUtil.applyHanziMask; with null primary text it is returned
        // unmasked.
        final String secondaryText;
        if (hanziType.includesTraditional()) {
            secondaryText = key.getSecondaryKey();
        } else {
            secondaryText = key.getPrimaryKey();
        }
        final String annotatedText;
        if (primaryText != null) {
            annotatedText = HanziUtil.applyHanziMask(secondaryText, primaryText);
        } else {
            annotatedText = secondaryText;
        }
        return annotatedText;
    }
}
