/*
 * Clickable span that, when tapped, starts a word lookup against the given dictionary URI through
 * HanziUtil.chineseSpec, using the colour passed to StyledClickableSpan.
 */
package com.lannora.dictroid.plugin.zhs;

import android.net.Uri;
import android.view.View;

import com.lannora.dictroid.audio.HanziUtil;
import com.lannora.dictroid.util.StyledClickableSpan;

/**
 * Clicking launches a lookup for 'word'
 */
class WordLinkSpan extends StyledClickableSpan {
	private final Uri uri;

	private final String word;

	WordLinkSpan(Integer textColor, Uri dictUri, String word) {
		super(textColor);
		this.uri = dictUri;
		this.word = word;
	}

	@Override
	public void onClick(final View widget) {
		// Commas in the word become spaces before the lookup.
		HanziUtil.chineseSpec.startWordActivity(widget.getContext(),
				uri,
				word.replaceAll(",", " "));
	}

}
