/*
 * Reads an XML properties file from external storage that is tied to one device by a hashed device
 * id, and exposes an encoded key stored in it. getInstance builds one instance per file and caches
 * it. The constructor loads the properties, renames a file whose stored id hash doesn't match this
 * device, and deletes the file when reading fails. getIabKey then Base64-decodes the stored value,
 * decodes it with a decoder chosen by the stored device id, and keeps only the part after a
 * numeric "lannora" prefix.
 */
package com.lannora.dictroid.framework;

import android.content.Context;
import android.util.Log;

import com.lannora.dictroid.crypto.DecoderCache;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.Base64Codec;
import com.lannora.dictroid.util.DictroidException;
import com.lannora.dictroid.util.ErrorReporter;
import com.lannora.dictroid.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Provides access to preferences stored in an XML properties file on external storage.
 */
class ExternalPrefs {

    private static final String TAG = ExternalPrefs.class.getSimpleName();

    // instances cached per file
    private static final Map instances = Collections.synchronizedMap(new HashMap());

    public static ExternalPrefs getInstance(Context context) {
        final File xmlFile = AppUtils.getPackagePrefsFile(context);
        // A cached instance is returned as is, so the file is read only the first time its path is
        // requested.
        ExternalPrefs result = (ExternalPrefs) instances.get(xmlFile);
        if (result == null) {
            try {
                result = new ExternalPrefs(xmlFile, context);
            } catch (IOException e) {
                Log.e(TAG, "Unable to read external storage prefs: " + xmlFile, e);
                return null;
            }
            instances.put(xmlFile, result);
        }
        return result;
    }

    private final Properties props;

    private ExternalPrefs(File xmlFile, Context context) throws IOException {
        super();
        if (xmlFile == null) throw new NullPointerException("xmlFile null");
        this.props = new Properties();
        try {
            final String androidId = AppUtils.getDeviceId(context);
            // Without a device id the stored one can't be checked, so the file is ignored and
            // props stay empty but usable.
            if (androidId == null || !xmlFile.exists()) {
                return;
            }
            InputStream in = null;
            in = new FileInputStream(xmlFile);
            try {
                props.loadFromXML(in);
            } finally {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }

            // The stored id is hashed before it is compared with the device id. On a mismatch the
            // file is moved aside under its own name plus '.' and that hash, while the properties
            // already loaded remain in this instance.
            final String storedAndroidId = AppUtils.sha1Hex(props.getProperty("_androidId"));
            if (storedAndroidId != null && !storedAndroidId.equals(androidId)) {
                Log.w(TAG, "Trying to use a prefs file intended for another device: " + storedAndroidId);
                try {
                    xmlFile.renameTo(new File(xmlFile.getAbsolutePath() + '.' + storedAndroidId));
                } catch (Exception e) {
                    Log.w(TAG, "Unable to backup foreign external prefs: " + xmlFile);
                }
            }
        } catch (Exception e) {
            // Any failure while reading or checking is reported with the file path, and the file
            // is then deleted so a later read doesn't hit the same content.
            ErrorReporter.logErrorWithDetails("externalPropsReadError", e, Collections.singletonMap("xmlFile", String.valueOf(xmlFile)), context);
            try {
                if (xmlFile.exists()) {
                    Log.d(TAG, "Deleting problematic xmlFile: " + xmlFile);
                    xmlFile.delete();
                }
            } catch (Exception e2) {
                Log.e(TAG, "Could not delete xmlFile: " + xmlFile, e2);
            }
        }
    }

    private boolean hasProperty(String propName) {
        return props.containsKey(propName);
    }

    /**
     * Gives null when there is no "iab.enc" value, no stored device id or any exception, and an
     * empty string when the value is blank, so callers can tell an absent key from an empty one.
     */
    public String getIabKey(Context context) {
        try {
            String enc = getProperty("iab.enc");
            if (enc == null) return null;
            if (StringUtils.isBlank(enc)) return "";
            if (StringUtils.isBlank(enc) && hasProperty("iab")) {
                Log.i(TAG, "Using external legacy pref");
                enc = getProperty("iab");
            }
            if (enc == null) return null;
            if (StringUtils.isBlank(enc)) return "";
            final String androidId = getProperty("_androidId");
            if (StringUtils.isBlank(androidId)) return null;
            return decodeIab(enc, androidId, context);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The decoded text must be "lannora" plus a whole number, a colon, then the value.
     * "lannora123:abc" gives "abc", while "lannora:abc" gives null because the number part
     * is empty.
     */
    private String decodeIab(String iab, String androidId, Context context) {
        final byte[] encBytes;
        try {
            encBytes = Base64Codec.decode(iab);
        } catch (DictroidException e) {
            return null;
        }
        // The decoder is keyed by the raw stored device id, not by its hash.
        final String enc = DecoderCache.getDecoder(androidId).decode(encBytes);
        // Only the first colon splits, so "lannora5:a:b" yields "a:b".
        final int colonIx = enc.indexOf(':');
        if (colonIx < 0) return null;
        final String timePrefix = enc.substring(0, colonIx);
        if (!timePrefix.startsWith("lannora")) {
            return null;
        }
        try {
            // The parsed number is discarded; the call only checks that the rest of the prefix is
            // a valid long, which also admits a sign, as in "lannora-5".
            Long.valueOf(timePrefix.substring("lannora".length()));
        } catch (NumberFormatException e) {
            return null;
        }
        final String iabApk = enc.substring(colonIx + 1);
        return iabApk;
    }

    private String getProperty(String propName) {
        return props.getProperty(propName);
    }

}
