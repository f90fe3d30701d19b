package com.lannora.dictroid.util;

import java.nio.charset.Charset;

/**
 * Conversions taking a Charset object, used on API level 9 and above.
 */
class CharsetCompat {

    /**
     * Callers reach this only when UTF8 is non-null and the SDK level is at least 9.
     */
    static byte[] encodeWithCharset(String str, Charset utf8) {
        return str.getBytes(utf8);
    }

    static String decodeWithCharset(byte[] bytes, Charset utf8) {
        return new String(bytes, utf8);
    }
}
