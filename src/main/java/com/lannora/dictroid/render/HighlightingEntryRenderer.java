/*
 * Sets one list row's text: the entry's detail on the first line, then its headline after "» ".
 * When the headline is blank, a bracketed placeholder from the string resources takes its place.
 * Each entry's formatter comes from SubjectHelper.resolveEntry. Context, filter, results and the
 * highlight pattern come from the shared HighlightingAdapter, whose hanziRegex this renderer fills
 * on first use and reuses afterwards.
 */
package com.lannora.dictroid.render;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.widget.TextView;

import com.lannora.dictroid.entry.ChainedEntry;
import com.lannora.dictroid.entry.Entry;
import com.lannora.dictroid.subject.SubjectHelper;
import com.lannora.dictroid.util.StringUtils;
import com.lannora.hanping.app.R;

import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Renders an entry's detail line followed by its headline text, with the
 * matches of the adapter's highlight pattern shown in bold.
 */
class HighlightingEntryRenderer implements EntryRenderer {

	/**
	 * Shared with the adapter: render reads its context, filter and results and writes its
	 * hanziRegex field.
	 */
	final HighlightingAdapter highlightContext;

	HighlightingEntryRenderer(HighlightingAdapter highlightingAdapter) {
		highlightContext = highlightingAdapter;
	}

	@Override
	public void render(TextView view, Context viewContext, Entry entry) {

		// The detail is formatted uncoloured, with a single space between the characters and the
		// pinyin.
		final com.lannora.dictroid.entry.EntryRenderer entryRenderer = SubjectHelper
				.resolveEntry(entry);
		final SpannableStringBuilder desc = new SpannableStringBuilder();

		desc.append(
				entryRenderer.formatDetail(entry, false, true, " ")).append(
				'\n');

		// Start of the headline or placeholder, where the typeface span later begins.
		final int headlineStart = desc.length();
		final CharSequence flavorText = entryRenderer.getHeadline(entry);

		if (StringUtils.isBlank(flavorText)) {
			// Chained entries get the no-information text and any other entry the
			// not-in-dictionary text, each in angle brackets.
			if (entry instanceof ChainedEntry) {
				desc.append('<').append(
						highlightContext.context.getString(R.string.no_information))
						.append('>');
			} else {
				desc.append('<').append(
						highlightContext.context.getString(
								R.string.not_in_dictionary)).append('>');
			}
		} else {

			// the highlight pattern is built once and cached, even when null
			if (highlightContext.hanziRegex == null) {
				// The pattern is derived from the first entry that reaches this point and is then
				// used for every later row.
				final Pattern pattern = HighlightingAdapter.buildHighlightPattern(highlightContext.filter,
						highlightContext.results, entry);
				highlightContext.hanziRegex = new AtomicReference<Pattern>(pattern);
			}

			if (highlightContext.hanziRegex.get() != null) {
				final Matcher matcher = highlightContext.hanziRegex.get().matcher(flavorText);
				Spannable formattedFlavorText = null;
				while (matcher.find()) {
					// The Spannable copy is made only on the first match; a headline that is
					// already Spannable gets the bold spans added to it directly.
					if (formattedFlavorText == null) {
						formattedFlavorText = (flavorText instanceof Spannable) ? (Spannable) flavorText
								: new SpannableString(flavorText);
					}
					formattedFlavorText.setSpan(new StyleSpan(Typeface.BOLD),
							matcher.start(), matcher.end(), 0);
				}
				if (formattedFlavorText != null) {
					desc.append("» ").append(formattedFlavorText);
				} else {
					desc.append("» ").append(flavorText);
				}
			} else {
				desc.append("» ").append(flavorText);
			}

		}

		// The span runs from headlineStart to the end, so it covers the headline or the
		// placeholder. It applies while the subject's custom font styles the view.
		if (highlightContext.results.getSubject().getConfigStore().shouldUnderline()) {
			desc.setSpan(new TypefaceSpan("default"), headlineStart,
					desc.length(), 0);
		}
		view.setText(desc);
	}

}
