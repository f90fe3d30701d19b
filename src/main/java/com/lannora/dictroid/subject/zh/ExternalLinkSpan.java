package com.lannora.dictroid.subject.zh;

import android.net.Uri;
import android.view.View;

import com.lannora.dictroid.audio.HanziUtil;
import com.lannora.dictroid.util.StyledClickableSpan;

/**
 * Opens the linked text when clicked.
 */
class ExternalLinkSpan extends StyledClickableSpan {

    private final Uri uri;

    private final String text;

    ExternalLinkSpan(Integer foregroundColor, Uri uri, String text) {
        super(foregroundColor);
        this.uri = uri;
        this.text = text;
    }

    @Override
    public void onClick(View widget) {
        // uri may be null, which linkifyText passes when it has no dictionary; startWordActivity
        // gets it with the matched text as the word.
        HanziUtil.chineseSpec.startWordActivity(widget.getContext(), uri, text);
    }

}
