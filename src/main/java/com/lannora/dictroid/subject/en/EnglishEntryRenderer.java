/*
 * Renders English dictionary entries as styled text and as list-item views, and builds share text.
 * formatDetail turns the key's primary headword into a large blue span. getHeadline and formatText
 * expose the entry label. inflateEntryView combines both into a simple browse item layout.
 * buildShareText resolves the renderer for the given entry through SubjectHelper rather than using
 * this instance, and appends hashtags only while the text stays within 140 characters.
 */
package com.lannora.dictroid.subject.en;

import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lannora.dictroid.entry.Entry;
import com.lannora.dictroid.entry.EntryRenderer;
import com.lannora.dictroid.framework.ViewCallback;
import com.lannora.dictroid.subject.SubjectHelper;
import com.lannora.dictroid.subject.en.model.EnglishEntry;
import com.lannora.dictroid.subject.en.model.EnglishQuery;
import com.lannora.dictroid.subject.zh.ZhEntryFormatter;
import com.lannora.dictroid.util.LinkStyler;
import com.lannora.dictroid.util.StringUtils;
import com.lannora.dictroid.util.StyledClickableSpan;
import com.lannora.hanping.app.R;

public class EnglishEntryRenderer implements EntryRenderer {

    /**
     * Styler applied to the headword view of each inflated item.
     */
    private final LinkStyler theme;

    public EnglishEntryRenderer(LinkStyler configStore) {
        this.theme = configStore;
    }

    @Override
    public CharSequence formatDetail(Entry entry, boolean showReading, boolean showSpecialChars, CharSequence decomp) {
        // Only EnglishEntry instances are accepted, so other entries fail here with a clear
        // message.
        if (!(entry instanceof EnglishEntry))
            throw new IllegalArgumentException("Passed a non-english entry: " + entry);
        EnglishEntry ee = (EnglishEntry) entry;
        // The key must be an EnglishQuery, or this cast throws ClassCastException.
        final String headword = ((EnglishQuery) ee.getKey()).getPrimaryKey();
        // TODO: render something more reasonable instead of this
        String detail = headword == null ? "null: " + entry : headword;
        SpannableStringBuilder formatted = new SpannableStringBuilder(detail);
        // Both spans cover the whole text, so a headword such as "cat" shows as one word at 1.8
        // times the normal size, in blue.
        formatted.setSpan(new RelativeSizeSpan(1.8F), 0, formatted.length(), 0);
        formatted.setSpan(new ForegroundColorSpan(StyledClickableSpan.COLOR_BLUE), 0, formatted.length(), 0);
        return formatted;
    }

    @Override
    public CharSequence getHeadline(Entry entry) {
        String label = entry.getLabel();
        // Blank labels become an empty string, so callers never get null from here.
        return StringUtils.isBlank(label) ? "" : label;
    }

    @Override
    public CharSequence formatText(Entry entry, TextView tv) {
        String label = entry.getLabel();
        // Non-blank labels are linkified against the target TextView; blank labels give an empty
        // string.
        return StringUtils.isBlank(label) ? "" : ZhEntryFormatter.linkifyText(label, null, tv);
    }

    @Override
    public View inflateView(Entry entry, LayoutInflater inflater, ViewCallback callback) {
        // Casts without a check, so a non-English entry throws ClassCastException.
        return inflateEntryView((EnglishEntry) entry, inflater, callback);
    }

    private View inflateEntryView(EnglishEntry entry, LayoutInflater inflater, ViewCallback callback) {
        // Inflated without a parent, so no container's layout params are applied here.
        View view = inflater.inflate(R.layout.browse_entry_item_simple, null);
        // make headword stand out
        CharSequence formattedDetail = formatDetail(entry, false, true, "\n");
        TextView tv = (TextView) view.findViewById(R.id.HeadwordTextView);
        // The style is applied before the text is set.
        theme.applyStyle(tv);
        tv.setText(formattedDetail);
        tv = (TextView) view.findViewById(R.id.DefinitionTextView);
        CharSequence defText = formatText(entry, tv);
        // An empty definition hides its view, and the callback is only told about definition views
        // that are shown.
        if (defText == null || defText.length() == 0) {
            tv.setVisibility(View.GONE);
        } else {
            tv.setText(defText);
            tv.setVisibility(View.VISIBLE);
            callback.onView(tv);
        }
        return view;
    }

    @Override
    public String getKeyText(Entry entry) {
        return buildShareText(entry);
    }



    /**
     * Static so it can be called without a renderer instance; a null entry gives an empty string.
     */
    public static String buildShareText(Entry entry) {
        if (entry == null) return "";
        EntryRenderer renderer = SubjectHelper.resolveEntry(entry);
        StringBuilder fullText = new StringBuilder()
                .append(renderer.formatDetail(entry, false, false, "\n"));
        CharSequence definition = renderer.getHeadline(entry);
        // The headline is joined on a new line only when it isn't blank.
        if (!StringUtils.isBlank(definition))
            fullText.append('\n').append(definition);

        // hashtags are only added while the text stays within 140 characters
        if (fullText.length() + " #hanping".length() <= 140) {
            fullText.append(" #hanping");
            if (fullText.length() + " #android".length() <= 140) {
                fullText.append(" #android");
                if (fullText.length() + " #english".length() <= 140)
                    fullText.append(" #english");
            }
        }
        return fullText.toString();
    }

}
