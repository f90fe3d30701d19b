/*
 * The Chinese entry key, tagged with language ZH. Primary and secondary keys hold character forms,
 * and the tertiary key holds space-separated pinyin syllables. It formats the characters by
 * character type, measures length, splits syllables and pads the pinyin when building storage
 * values.
 */
package com.lannora.dictroid.subject.zh.model;

import android.content.ContentValues;

import com.lannora.dictroid.audio.HanziCharType;
import com.lannora.dictroid.audio.PhoneticSystem;
import com.lannora.dictroid.entry.EntryKey;
import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.ListTable;
import com.lannora.dictroid.util.StringUtils;

public class ChineseTerm extends EntryKey {

    public ChineseTerm(String... keys) {
        super(Language.ZH, keys);
    }

    public String format(HanziCharType charType, boolean includeForeignText) {
        return charType.render(primaryKey, secondaryKey, includeForeignText);
    }

    /**
     * Falls back to the secondary key when the primary is null, and throws if both are null. With
     * useTrad it counts UTF-16 chars, otherwise code points, so a supplementary character counts 2
     * versus 1.
     */
    public int getLength(boolean useTrad) {
        if (useTrad) {
            return this.primaryKey == null ? this.secondaryKey.length() : this.primaryKey.length();
        } else {
            return this.primaryKey == null ?
                    StringUtils.codePointCount(this.secondaryKey) :
                    StringUtils.codePointCount(this.primaryKey);
        }
    }

    public String formatPinyin(PhoneticSystem phoneticSystem) {
        return phoneticSystem.formatForDisplay(this.tertiaryKey);
    }

    public String[] getSyllables() {
        // A null reading gives an empty array. The trimmed text is split on single spaces, so "ni3
        // hao3" gives ["ni3", "hao3"], while a double space yields an empty syllable.
        return this.tertiaryKey == null ? new String[0] : this.tertiaryKey.trim().split(" ");
    }

    @Override
    public ContentValues toContentValues() {
        // Pads the reading with a space on each side, so "ni3 hao3" is stored as " ni3 hao3 "; a
        // null reading stays null.
        final String pinyinWithSpaces = tertiaryKey == null ? null : ' ' + tertiaryKey + ' ';
        return ListTable.buildValues(primaryKey, secondaryKey, pinyinWithSpaces);
    }
}
