/*
 * String helpers for blank checks, joining and splitting on separators, hex output, common
 * prefixes, accent stripping, and code-point-aware counting and slicing in which a surrogate pair
 * counts as one character. UTF8 is resolved once at class load with a fallback lookup and may end
 * up null, in which case getUtf8Bytes and fromUtf8Bytes use the platform default charset.
 * splitNullIfBlank marks blank pieces as null, and trimTrailingNulls can then drop those at the
 * end of the array.
 */
package com.lannora.dictroid.util;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Iterator;
import java.util.regex.Pattern;

public class StringUtils {
    private static final String TAG = StringUtils.class.getSimpleName();

    public static final String[] EMPTY_STRINGS = new String[0];

    public static final Pattern DIGIT_PATTERN = Pattern.compile("\\d");

    public static final Pattern LETTER_PATTERN = Pattern.compile("[a-zA-Z]");

    public static final Charset UTF8 = getCharsetOrFallback("UTF-8");

    /**
     * Whitespace-only text counts as blank, measured by TextUtils' trimmed length.
     */
    public static boolean isBlank(CharSequence str) {
        return str == null || TextUtils.getTrimmedLength(str) == 0;
    }

    /**
     * Returns null for a null array. With two or more values a separator goes between every pair
     * even when a value is blank, so join('+', false, false, "a", null, "b") gives a++b; blank
     * values are never trimmed or encoded.
     */
    public static String join(char separator, boolean encode, boolean trimBlanks,
            String... values) {
        String joined = null;
        if (values != null) {
            if (values.length == 0) {
                joined = "";
            } else if (values.length == 1) {
                String value = values[0];
                if (isBlank(value)) {
                    value = "";
                } else {
                    if (trimBlanks) {
                        value = value.trim();
                    }
                    if (encode) {
                        value = Uri.encode(value);
                    }
                }
                joined = value;
            } else {
                StringBuilder sb = null;
                for (String value : values) {
                    if (sb == null) {
                        sb = new StringBuilder();
                    } else {
                        sb.append(separator);
                    }
                    if (!isBlank(value)) {
                        if (trimBlanks) {
                            value = value.trim();
                        }
                        if (encode) {
                            value = Uri.encode(value);
                        }
                        sb.append(value);
                    }
                }
                joined = sb.toString();
            }
        }
        return joined;
    }

    public static String[] trimTrailingNulls(String... results) {
        if (results == null) {
            return null;
        }
        if (results.length == 0) {
            return results;
        }
        // Removes one trailing null per pass by copying into a shorter array; {a, null, null}
        // becomes {a}, and an all-null array ends as an empty one.
        while (results[results.length - 1] == null) {
            if (results.length == 1) {
                results = new String[0];
                break;
            }
            String[] newResults = new String[results.length - 1];
            for (int i = 0; i < newResults.length; i++) {
                newResults[i] = results[i];
            }
            results = newResults;
        }
        return results;
    }

    public static String[] splitPlus(String str) {
        // The plus sign is escaped because the separator is read as a regular expression.
        return splitNullIfBlank(str, "\\" + '+');
    }

    public static String joinPlus(String... values) {
        return join('+', false, false, values);
    }

    public static String joinPlusEncoded(String... values) {
        // The joined text is encoded as a whole, so the plus separators themselves become %2B.
        return Uri.encode(join('+', false, false, values));
    }

    public static String[] splitNullIfBlank(String text, String regex) {
        // Blank pieces are set to null in place rather than removed, so every position is kept.
        String[] split = text == null ? null : TextUtils.split(text, regex);
        if (split != null) {
            for (int i = 0; i < split.length; i++) {
                if (isBlank(split[i])) {
                    split[i] = null;
                }
            }
        }
        return split;
    }

    public static String toHex(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        StringBuilder hexStr = new StringBuilder(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xf0 and 0xf keeps sign extension of negative bytes out of the index:
            // the byte 0x3A gives 3 then A, and -1 gives FF.
            hexStr.append("0123456789ABCDEF".charAt((bytes[i] & 0xf0) >> 4)).append(
                    "0123456789ABCDEF".charAt(bytes[i] & 0xf));
        }
        return hexStr.toString();
    }

    public static String commonPrefix(Collection<String> strings) {
        String commonPrefix = null;
        // Returns null for an empty collection and the only element for one; each later element
        // shortens the running prefix, so apple, apply, app gives appl and then app.
        for (String str : strings) {
            if (commonPrefix == null) {
                commonPrefix = str;
                continue;
            }
            String prefix = commonPrefixOf(str, commonPrefix);
            commonPrefix = prefix;
        }
        return commonPrefix;
    }

    private static String commonPrefixOf(String str1, String str2) {
        String str = null;
        String strShortest = null;
        if (str1.length() > str2.length()) {
            str = str1;
            strShortest = str2;
        } else {
            str = str2;
            strShortest = str1;
        }
        for (int i = 0; i < strShortest.length(); i++) {
            if (strShortest.charAt(i) != str.charAt(i)) {
                return strShortest.substring(0, i);
            }
        }
        return strShortest;
    }

    public static String removeDiacritics(String str) {
        if (str == null) {
            return null;
        }
        // Input is trimmed first; each replacement then maps a group of accented letters to a
        // plain letter or a two-letter form.
        str = str.trim();
        if (str.equals("")) {
            return "";
        }
        str = str.replaceAll("[\u00E1\u00E0\u00E2]", "a");
        str = str.replaceAll("[\u00E4\u00E6]", "ae");
        str = str.replaceAll("[\u00E9\u00E8\u00EA\u00EB\u0119]", "e");
        str = str.replaceAll("[\u00ED\u00EE\u00EF]", "i");
        str = str.replaceAll("[\u00F3\u014d\u00F4]", "o");
        str = str.replaceAll("[\u00F6\u00F8]", "oe");
        str = str.replaceAll("[\u016b\u00FA\u00F9\u00FB]", "u");
        str = str.replaceAll("[\u00FC]", "ue");
        str = str.replaceAll("[\u00E7\u0107]", "c");
        str = str.replaceAll("[\u00DF]", "ss");
        return str;
    }

    public static String trimLeadingWhitespace(String str) {
        String trimmed = "";
        // The string must be non-null; empty or all-whitespace input yields the empty string, and
        // input with no leading whitespace is returned as the same object.
        for (int i = 0; i < str.length(); i++) {
            if (!Character.isWhitespace(str.charAt(i))) {
                trimmed = str;
                if (i != 0) {
                    trimmed = str.substring(i);
                }
                return trimmed;
            }
        }
        return trimmed;
    }

    public static boolean containsDigit(String str) {
        return str == null ? false : DIGIT_PATTERN.matcher(str).find();
    }

    public static boolean containsLetter(String str) {
        return str == null ? false : LETTER_PATTERN.matcher(str).find();
    }

    public static int codePointCount(String str) {
        int count = 0;
        if (str != null) {
            // Steps over whole code points, so a surrogate pair counts once: a letter followed by
            // a pair is 3 chars but 2 code points.
            for (int offset = 0; offset < str.length(); count++) {
                offset += Character.charCount(str.codePointAt(offset));
            }
        }
        return count;
    }

    public static String firstCodePoint(String str) {
        String first = null;
        if (str == null) {
            return null;
        }
        switch (str.length()) {
            case 0:
                break;
            case 1:
                first = str;
                break;
            default:
                // Building from the first code point keeps a leading surrogate pair whole instead
                // of returning a lone high surrogate.
                first = new String(Character.toChars(str.codePointAt(0)));
                break;
        }
        return first;
    }

    public static String dropLastCodePoint(String str) {
        // Blank input, including whitespace-only text, returns the empty string rather than
        // dropping one code point.
        return str == null ? null : isBlank(str) ? "" : substringCodePoints(str, 0,
                codePointCount(str) - 1);
    }

    public static String substringCodePoints(String str, int start, int end) {
        if (start > end) {
            throw new IllegalArgumentException("start: " + start
                    + " bigger than end: " + end);
        }
        if (start == end) {
            return "";
        }
        // Start and end are code point indices, end exclusive; after each step charOffset is where
        // code point cpCount begins. For a, a surrogate pair, b with start 1 and end 2, the start
        // is char 1 and the result is chars 1 to 3, the pair. An end past the last code point
        // returns the rest from start, and a start past it gives the empty string.
        int charOffset = 0;
        // A start of 0 is set up front because the loop records offsets only after stepping past a
        // code point.
        int newStart = start == 0 ? 0 : -1;
        int cpCount = 0;
        while (charOffset < str.length()) {
            cpCount++;
            charOffset += Character.charCount(str.codePointAt(charOffset));
            if (cpCount == start) {
                newStart = charOffset;
            } else if (cpCount == end) {
                return str.substring(newStart, charOffset);
            }
        }
        if (newStart < 0) {
            return "";
        }
        if (newStart == 0) {
            return str;
        }
        return str.substring(newStart);
    }

    public static Iterator<Integer> reversedCodePoints(String str) {
        return new ReverseCodePointIterator(str);
    }

    private static Charset getCharsetOrFallback(String charsetName) {
        Charset encoding = null;
        try {
            encoding = Charset.forName(charsetName);
        } catch (Exception e) {
            Log.e(TAG, "Could not get charset for name: " + charsetName);
            // The name check allows a single retry with utf8 and ends the recursion; if that
            // lookup also fails the result is null.
            if (!"utf8".equals(charsetName)) {
                encoding = getCharsetOrFallback("utf8");
            }
        }
        return encoding;
    }

    public static byte[] getUtf8Bytes(String str) {
        byte[] bytes = null;
        if (UTF8 == null) {
            bytes = str.getBytes();
        } else if (AppUtils.getSdkLevel() < 9) {
            try {
                bytes = str.getBytes(UTF8.name());
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "Unsupported charset: " + UTF8.name(), e);
                bytes = str.getBytes();
            }
        } else {
            bytes = CharsetCompat.encodeWithCharset(str, UTF8);
        }
        return bytes;
    }

    public static String fromUtf8Bytes(byte[] bytes) {
        String str = null;
        if (UTF8 == null) {
            // Follows the same three paths as getUtf8Bytes: platform default, lookup by name, or
            // CharsetCompat.
            str = new String(bytes);
        } else if (AppUtils.getSdkLevel() < 9) {
            try {
                str = new String(bytes, UTF8.name());
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "Unsupported charset: " + UTF8.name(), e);
                str = new String(bytes);
            }
        } else {
            str = CharsetCompat.decodeWithCharset(bytes, UTF8);
        }
        return str;
    }
}
