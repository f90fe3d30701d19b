/*
 * Up to three string keys tied to a Language. The constructor passes the keys through
 * StringUtils.trimTrailingNulls and requires a non-null, non-empty result. The first three items
 * fill primary, secondary and tertiary, and absent ones are null. Equality and hashCode cover the
 * language and every key name in order.
 */
package com.lannora.dictroid.entry;

import android.content.ContentValues;

import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.StringUtils;

import java.util.Arrays;

/**
 * A Key is one or more string keys with an associated language.
 */
public abstract class EntryKey {

    protected final String primaryKey;

    protected final String secondaryKey;

    protected final String tertiaryKey;

    protected final String[] keyNames;

    protected final Language type;

    public EntryKey(Language type, String... keys) {
        super();
        // An explicit null array throws NullPointerException before trimming.
        if (keys == null)
            throw new NullPointerException("keys null");
        keys = StringUtils.trimTrailingNulls(keys);
        if (keys == null || keys.length == 0)
            throw new IllegalArgumentException(
                    "No non-null items in keys: " + keys);
        this.keyNames = keys;
        this.type = type;
        primaryKey = keyNames[0];
        // With one key, such as (lang, "a"), secondary and tertiary are null; keys past the third
        // stay only in keyNames.
        secondaryKey = keyNames.length < 2 ? null : keyNames[1];
        tertiaryKey = keyNames.length < 3 ? null : keyNames[2];
    }

    public String getPrimaryKey() {
        return primaryKey;
    }

    public String getSecondaryKey() {
        return secondaryKey;
    }

    public String getTertiaryKey() {
        return tertiaryKey;
    }

    public abstract ContentValues toContentValues();

    public String joinKeys() {
        return StringUtils.joinPlus(keyNames);
    }

    @Override
    public String toString() {
        return type + "{ " + joinKeys() + " }";
    }

    @Override
    public int hashCode() {
        // Standard 17/37 combination, 37 * (37 * 17 + type hash) + array hash, over the same
        // fields that equals compares.
        final int prime = 37;
        int result = 17;
        result = prime * result + type.hashCode();
        result = prime * result + Arrays.hashCode(keyNames);
        return result;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof EntryKey)) {
            return false;
        }
        final EntryKey other = (EntryKey) o;
        if (type != other.type) {
            return false;
        }
        if (!Arrays.equals(keyNames, other.keyNames)) {
            return false;
        }
        return true;
    }
}
