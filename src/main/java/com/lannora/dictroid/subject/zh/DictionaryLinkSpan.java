/*
 * Opens a dictionary lookup for a word when its span is tapped. It builds a word-query URI from
 * the stored headword, pinyin and gloss with the stored match type, then starts a redirect from
 * the clicked view's context.
 */
package com.lannora.dictroid.subject.zh;

import android.net.Uri;
import android.view.View;

import com.lannora.dictroid.query.MatchType;
import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.StyledClickableSpan;
import com.lannora.dictroid.util.SubjectUriBuilder;

/**
 * Runs a word lookup with the given match type when clicked.
 */
class DictionaryLinkSpan extends StyledClickableSpan {

    /**
     * When null, onClick asks the ZH subject for a dictionary word URI; otherwise the word query
     * is appended to this URI.
     */
    private final Uri uri;

    private final MatchType prefixMode;

    private final String headword, pinyin, gloss;

    DictionaryLinkSpan(Integer foregroundColor, Uri uri, MatchType prefixMode, String headword,
                       String pinyin, String gloss) {
        super(foregroundColor);
        this.uri = uri;
        this.prefixMode = prefixMode;
        this.headword = headword;
        this.pinyin = pinyin;
        this.gloss = gloss;
    }

    @Override
    public void onClick(View widget) {
        final Uri resolvedUri;
        if (uri == null) {
            resolvedUri = Language.ZH.getSubject().getDictWordUri(prefixMode, headword, pinyin, gloss);
        } else {
            resolvedUri = SubjectUriBuilder.appendWordQuery(prefixMode, uri, headword, pinyin, gloss);
        }
        SubjectUriBuilder.startRedirect(resolvedUri, widget.getContext());
    }

}
