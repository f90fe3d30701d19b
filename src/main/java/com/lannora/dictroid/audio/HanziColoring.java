/*
 * Named palettes of six colors each for Hanzi display, with DUMMITT as the default; HanziPrefs
 * stores the chosen constant, and buildLegend renders a colored sample of it.
 */
package com.lannora.dictroid.audio;

import static com.lannora.dictroid.audio.HanziPrefs.BLUE;
import static com.lannora.dictroid.audio.HanziPrefs.GREEN;
import static com.lannora.dictroid.audio.HanziPrefs.GREY;
import static com.lannora.dictroid.audio.HanziPrefs.ORANGE;
import static com.lannora.dictroid.audio.HanziPrefs.PURPLE;
import static com.lannora.dictroid.audio.HanziPrefs.RED;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

public enum HanziColoring {
    DUMMITT(Color.DKGRAY, RED, ORANGE, GREEN, BLUE, GREY),
    THOMAS(Color.DKGRAY, GREEN, BLUE, RED, Color.DKGRAY, GREY),
    PLECO(Color.DKGRAY, RED, GREEN, BLUE, PURPLE, GREY),
    UNIMELB(Color.DKGRAY, BLUE, GREEN, PURPLE, RED, GREY),
    NONE(GREY, GREY, GREY, GREY, GREY, GREY);

    static final HanziColoring DEFAULT = DUMMITT;

    /**
     * Index 0 does not appear in the legend, which covers indexes 1 to 5.
     */
    public final int[] colors;

    HanziColoring(int... rawColors) {
        // Every palette must supply exactly six colors, or enum initialization fails.
        if (rawColors.length != 6) {
            throw new IllegalStateException("rawColors does not have exactly 5 items");
        }
        this.colors = rawColors;
    }

    @SuppressLint("DefaultLocale")
    public CharSequence buildLegend() {
        SpannableStringBuilder b = new SpannableStringBuilder();
        // Appends the digits 1 to 5, each colored with its palette entry, then the lowercase name,
        // so PLECO gives "12345 pleco" with 1 red and 5 grey.
        for (int i = 1; i < colors.length; i++) {
            int color = colors[i];
            b.append(String.valueOf(i));
            b.setSpan(new ForegroundColorSpan(color), b.length() - 1, b.length(), 0);
        }
        b.append(" " + name().toLowerCase());
        return b;
    }
}
