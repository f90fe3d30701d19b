/*
 * Builds the Android view for one Chinese dictionary entry. It inflates a flow-layout row and adds
 * one small frame per character of the display key, holding the character, its tone-coloured
 * phonetic reading and usually a clickable lookup span. It then fills the description from the
 * EntryRenderer. The character-type preference picks which key is shown, and the phonetic system
 * decides whether readings sit above or below the characters. The ViewCallback is told about each
 * linked character view and about the description view.
 */
package com.lannora.dictroid.subject.zh;

import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lannora.dictroid.audio.HanziCharType;
import com.lannora.dictroid.audio.HanziPrefs;
import com.lannora.dictroid.audio.PhoneticSystem;
import com.lannora.dictroid.audio.PhoneticSystemPrefs;
import com.lannora.dictroid.audio.PinyinTable;
import com.lannora.dictroid.entry.EntryKey;
import com.lannora.dictroid.entry.EntryRenderer;
import com.lannora.dictroid.framework.ViewCallback;
import com.lannora.dictroid.query.MatchType;
import com.lannora.dictroid.subject.zh.model.ChineseEntryHolder;
import com.lannora.dictroid.util.FlowLayout;
import com.lannora.dictroid.util.LinkStyler;
import com.lannora.dictroid.util.StringUtils;
import com.lannora.hanping.app.R;

/** Creates a view for a Chinese entry */
public class EntryViewFactory {

    public static View createView(ChineseEntryHolder holder, LayoutInflater inflater,
                                  ViewCallback viewCallback, HanziPrefs zhPrefs,
                                  PhoneticSystemPrefs phoneticSystemPrefs,
                                  LinkStyler linkStyler,
                                  EntryRenderer entryRenderer) {

        View entryView = inflater.inflate(R.layout.browse_entry_item_using_flow_layout, null);

        // Syllables come from the term's tertiary key split on spaces, one per character; the
        // suffixes built from them are used for the multi-character word lookups below.
        String[] tones = holder.getTerm().getSyllables();
        String[] suffixes = ZhEntryFormatter.buildSuffixes(tones);

        HanziCharType charType = zhPrefs.getCharType();

        PhoneticSystem phoneticSystem = phoneticSystemPrefs.getPhoneticSystem();
        // Zhuyin readings go above the character; every other system, including NONE, uses the
        // layout with the character on top.
        int phoneticLayoutRes = phoneticSystem.isZhuyin() ?
                R.layout.phonetic_above_hanzi : R.layout.hanzi_above_phonetic;

        EntryKey entryKey = holder.getTerm();
        final String primaryKey = entryKey.getPrimaryKey();
        final String secondaryKey = entryKey.getSecondaryKey();
        // Keeps the reference of the chosen key because the loop picks each character by comparing
        // primaryKey == displayKey; when one key is null the other is used whatever the
        // preference.
        final String displayKey;
        if (charType.includesTraditional()) {
            displayKey = primaryKey != null ? primaryKey : secondaryKey;
        } else {
            displayKey = secondaryKey != null ? secondaryKey : primaryKey;
        }

        int[] colors = zhPrefs.getColors();

        FlowLayout flowLayout = (FlowLayout) entryView.findViewById(R.id.ChineseFlowLayout);

        int displayKeyLen = StringUtils.codePointCount(displayKey);
        // i counts code points of displayKey, and priItr/secItr are char offsets advanced by
        // Character.charCount, so a supplementary character moves two chars. useItr indexes the
        // syllables. Both non-null keys are walked in lockstep, so each must have at least as many
        // code points as displayKey, or codePointAt throws.
        for (int i = 0, priItr = 0, secItr = 0, useItr = -1; i < displayKeyLen; i++) {
            int priCP = -1, secCP = -1;
            final int priKeyOffset, secKeyOffset;
            if (primaryKey != null) {
                priKeyOffset = priItr;
                priCP = primaryKey.codePointAt(priItr);
                priItr += Character.charCount(priCP);
            } else {
                priKeyOffset = -1;
            }
            if (secondaryKey != null) {
                secKeyOffset = secItr;
                secCP = secondaryKey.codePointAt(secItr);
                secItr += Character.charCount(secCP);
            } else {
                secKeyOffset = -1;
            }

            View hanziViewFrame = inflater.inflate(phoneticLayoutRes, null);

            TextView hanziView = (TextView) hanziViewFrame.findViewById(R.id.HanziTextView);
            linkStyler.applyStyle(hanziView);

            // When displayKey came from secondaryKey, the secondary code point is used even if
            // priCP was read; with a null primary, priCP stays -1 and is never shown.
            SpannableString hanziString = new SpannableString(
                    new String(Character.toChars(
                            primaryKey == displayKey ?
                                    priCP
                                    : secCP
                    )));
            String tone = null;
            // Pre-incremented from -1, so useItr equals i; characters past the last syllable get
            // no reading, no tone, and colour 0.
            ++useItr;
            int color = 0;
            if (useItr < tones.length) {
                tone = tones[useItr];
                // The tone's index selects the colour from the preference palette, so the same
                // colour is passed to the lookup span.
                color = colors[PinyinTable.toneIndex(tone)];
                TextView phoneticView =
                        (TextView) hanziViewFrame.findViewById(R.id.PhoneticTextView);
                if (PhoneticSystem.NONE == phoneticSystem) {
                    phoneticView.setVisibility(View.GONE);
                } else {
                    phoneticView.setText(phoneticSystem.formatForDisplay(tone));
                    // Readings with tone marks get 16sp, and those without get 18sp.
                    phoneticView.setTextSize(phoneticSystem.hasToneSymbols() ? 16 : 18);
                }
            }
            final ClickableSpan wordLookupSpan;
            // no lookup link for an ellipsis character
            if (priCP == 8230) {
                wordLookupSpan = null;
            } else if (StringUtils.codePointCount(displayKey) == 1) {
                wordLookupSpan = ZhEntryFormatter.createLookupSpan(primaryKey,
                        secondaryKey, tone, MatchType.DEFAULT, color, null);
            } else {
                // Each character links to a lookup of a word boundary. The first character uses
                // the keys minus their last code point, and later ones use the rest of the key
                // from this character. For a key ABC this gives AB, then BC, then C, matched with
                // INVERSE_PREFIX_DEEP.
                String suffix = i < suffixes.length ? suffixes[i] : null;
                final String priWordBoundary, secWordBoundary;
                if (i == 0) {
                    priWordBoundary = primaryKey == null ? null : StringUtils.dropLastCodePoint(primaryKey);
                    secWordBoundary = secondaryKey == null ? null : StringUtils.dropLastCodePoint(secondaryKey);
                } else {
                    priWordBoundary = primaryKey == null ? null : primaryKey.substring(priKeyOffset);
                    secWordBoundary = secondaryKey == null ? null : secondaryKey.substring(secKeyOffset);
                }
                wordLookupSpan = ZhEntryFormatter.createLookupSpan(priWordBoundary, secWordBoundary, suffix, MatchType.INVERSE_PREFIX_DEEP, color, null);
            }
            // The span covers the whole one-character string; LinkMovementMethod makes it
            // clickable, and only linked views are reported to the callback.
            if (wordLookupSpan != null) {
                int strLen = hanziString.length();
                hanziString.setSpan(wordLookupSpan, 0, strLen, 0);
                hanziView.setMovementMethod(LinkMovementMethod.getInstance());
                viewCallback.onView(hanziView);
            }

            // Text is set after the span so the view shows the linked version; unlinked characters
            // still get a frame in the flow layout.
            hanziView.setText(hanziString);
            flowLayout.addView(hanziViewFrame);
        }

        TextView descriptionView = (TextView) entryView.findViewById(R.id.DescriptionTextView);
        CharSequence descriptionText = entryRenderer.formatText(holder, descriptionView);
        // A blank rendered description hides the view, but the callback is still notified for it.
        if (StringUtils.isBlank(descriptionText)) {
            descriptionView.setVisibility(View.GONE);
        } else {
            descriptionView.setText(descriptionText);
            descriptionView.setVisibility(View.VISIBLE);
        }
        viewCallback.onView(descriptionView);

        return entryView;
    }
}
