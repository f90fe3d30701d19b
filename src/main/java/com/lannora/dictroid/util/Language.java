package com.lannora.dictroid.util;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.util.List;

public enum Language {
    EN("en"), ZH("zh");

    public static final String TAG = Language.class.getSimpleName();

    /**
     * ISO 639-1 two-letter code
     */
    private final String isoCode;

    /**
     * Subject code: the lower-case enum name.
     */
    private final String code = name().toLowerCase();

    private Language(String isoCode) {
        this.isoCode = isoCode;
    }

    public String getCode() {
        return code;
    }

    public com.lannora.dictroid.audio.Language getLanguageInfo() {
        return com.lannora.dictroid.audio.Languages.forCode(isoCode);
    }

    public SubjectUriBuilder getSubject() {
        return SubjectUriBuilder.forSubjectCode(code);
    }

    @Override
    public String toString() {
        return code;
    }

    /**
     * Blank input gives null. Matching is case-insensitive through toUpperCase. Unknown codes are
     * logged and give null.
     */
    public static Language fromCode(String code) {
        if (StringUtils.isBlank(code)) {
            return null;
        }

        Language lang = null;

        try {
            lang = Language.valueOf(code.toUpperCase());
        } catch (Exception e) {
            Log.e(TAG, "Nothing known about subject code: " + code);
        }

        return lang;
    }

    public static Language fromUri(Uri contentUri) {
        if (contentUri == null) {
            return null;
        }

        List<String> segments = contentUri.getPathSegments();

        if (segments.isEmpty()) {
            return null;
        }

        // The first path segment is the subject code, so a path starting with /zh gives ZH.
        return fromCode(segments.get(0));
    }

    /**
     * Derives the subject from the application's package name.
     *
     * @param context
     * @return the appropriate Subject
     */
    public static Language fromPackageName(Context context) {
        Language lang = null;
        String packageName = context.getPackageName();
        if (!StringUtils.isBlank(packageName)) {
            // Both Hanping package names map to ZH.
            if ("com.lannora.hanping.app.pro".equals(packageName)
                    || "com.lannora.hanping.app".equals(packageName)) {
                        /* Hanping package names map to Chinese */

                lang = ZH;
            } else if (packageName.startsWith("com.lannora.dictroid.")) {
                        /* the subject code is the package segment right after the prefix */

                int dotIndex = packageName.indexOf('.', ("com.lannora.dictroid".length() + 1));
                // A dot must follow the code. "com.lannora.dictroid.en.app" gives EN, while
                // "com.lannora.dictroid.en" gives null.
                if (dotIndex >= 0) {
                    lang = fromCode(packageName.substring("com.lannora.dictroid".length() + 1, dotIndex));
                }
            }
        }

        return lang;
    }
}
