/*
 * Holds the owning SearchActivity and one red ForegroundColorSpan, created at construction, as a
 * RecognizeListener.
 */
package com.lannora.dictroid.ui;

import android.graphics.Color;
import android.text.style.ForegroundColorSpan;

class HighlightHolder implements RecognizeListener {

    final SearchActivity activity;

    private final Object highlightSpan;

    HighlightHolder(SearchActivity activity) {
        this.activity = activity;
        highlightSpan = new ForegroundColorSpan(Color.RED);
    }

}
