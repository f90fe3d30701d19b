/*
 * Renders result rows as styled text views and builds the regex used to highlight a text query
 * inside each entry. newView inflates the row layout, styles its text view with the subject's link
 * styler and, when the root is not itself a TextView, keeps a ViewHolder in the tag; bindView
 * recovers that text view and hands it to the renderer from createHighlighter.
 * buildHighlightPattern turns the query, normalized for the search language, into a
 * case-insensitive pattern, and onItemClick turns a row position into an intent for the handler.
 */
package com.lannora.dictroid.render;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannora.dictroid.audio.Language;
import com.lannora.dictroid.audio.Languages;
import com.lannora.dictroid.audio.MatchMode;
import com.lannora.dictroid.entry.ChainedEntry;
import com.lannora.dictroid.entry.Entry;
import com.lannora.dictroid.manager.DictUtils;
import com.lannora.dictroid.query.SubjectQuery;
import com.lannora.dictroid.query.TextQuery;
import com.lannora.dictroid.results.ResultSource;
import com.lannora.dictroid.results.SearchResultSource;
import com.lannora.dictroid.util.IntentHandler;
import com.lannora.dictroid.util.LinkStyler;
import com.lannora.dictroid.util.StringUtils;
import com.lannora.hanping.app.R;

import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HighlightingAdapter extends AbstractResultsAdapter {
  @SuppressWarnings("hiding")
  private static final String TAG = HighlightingAdapter.class.getSimpleName();

  AtomicReference<Pattern> hanziRegex;
  private final LayoutInflater inflater;
  /**
   * Initialized after the superclass constructor but before the constructor body assigns inflater,
   * so createHighlighter and any override run while inflater is still null.
   */
  private EntryRenderer highlighter = createHighlighter();

  public HighlightingAdapter(SubjectQuery filter, ResultSource results, int flags, Activity activity) {
    super(filter, results, flags, activity);
    this.inflater = LayoutInflater.from(activity);
  }

  @Override
  public View newView(Context context, ResultSource results, ViewGroup parent) {
    View view = this.inflater.inflate(R.layout.results_list_item, parent, false);
    LinkStyler styler = results.getSubject().getConfigStore();

    if (view instanceof TextView) {
      styler.applyStyle((TextView) view);
    } else {
      // keep the entry text view in a holder
      ViewHolder holder = new ViewHolder((TextView) view.findViewById(R.id.EntryTextView));
      view.setTag(holder);
      styler.applyStyle(holder.textView);
    }
    return view;
  }

  @Override
  public void bindView(View view, Context context, Entry entry) {
    TextView textView;
    if (view instanceof TextView) {
      textView = (TextView) view;
    } else {
      ViewHolder holder = (ViewHolder) view.getTag();
      if (holder == null) {
        // bindView only accepts views made by newView, which sets the holder tag.
        throw new IllegalStateException("bindView() view generated outside of newView(): " + view);
      }
      textView = holder.textView;
    }

    this.highlighter.render(textView, context, entry);
  }

  /**
   * Returns null when no highlight applies: a query that is not a text query, no search source
   * found in the results, the default language, or an entry whose dictionary subject language
   * differs from the search language.
   */
  static Pattern buildHighlightPattern(SubjectQuery filter, ResultSource results, Entry entry) {
    if (!(filter instanceof TextQuery)) {
      return null;
    }
    SearchResultSource searchResults = SearchResultSource.find(results);
    if (searchResults == null) {
      return null;
    }

    String queryStr = ((TextQuery) filter).queryStr;
    Language language = searchResults.getLanguage();
    if (language != null) {
      if (language == Languages.DEFAULT_LANG) {
        // skip highlight for the default language
        return null;
      } else if (entry instanceof ChainedEntry
          && ((ChainedEntry) entry).getDictionary().getSpec().getSubject().getSubjectCode().getLanguageInfo() != language) {
        // don't highlight other languages
        return null;
      }

      // The language normalizes the query; if that leaves it blank, the raw query text is used
      // instead.
      queryStr = language.createQuery(queryStr).normalizedStr;
      if (StringUtils.isBlank(queryStr)) {
        queryStr = ((TextQuery) filter).queryStr;
      }
    }

    // Wildcards become regex. The text between them is quoted with \Q and \E.
    // A literal \E in the query is split out so that it cannot end the quoting early.
    String quotedStr = queryStr.replace("\\E", "\\E\\\\E\\Q");
    Matcher m = MatchMode.WILDCARD_PATTERN.matcher(quotedStr);

    // sb stays null until the first wildcard, so a query without wildcards is quoted whole. For
    // each wildcard the text before it stays quoted: '#' becomes '.', an inner wildcard becomes a
    // lazy run of characters other than U+2022, and a leading '*' is dropped. Example: "a*b" gives
    // \Qa\E[^U+2022]*?\Qb\E, and "*ab" gives \Qab\E.
    StringBuffer sb = null;
    while (m.find()) {
      final char ch = m.group().charAt(0);
      if (sb == null) {
        sb = new StringBuffer();
        if (ch == '*' && m.start() == 0) {
          m.appendReplacement(sb, "");
          continue;
        }
      }

      sb.append("\\Q");
      String replacement;
      if ('#' == ch) {
        replacement = ".";
      } else if (m.end() == quotedStr.length()) {
        // A trailing '*' adds nothing, because an unanchored find already allows any suffix.
        // Example: "ab*" gives \Qab\E\Q\E.
        replacement = "";
      } else {
        replacement = "[^\u2022]*?";
      }
      m.appendReplacement(sb, "\\\\E" + replacement);
    }
    final String pattern;
    if (sb == null) {
      pattern = "\\Q" + quotedStr + "\\E";
    } else {
      sb.append("\\Q");
      m.appendTail(sb).append("\\E");
      pattern = sb.toString();
    }
    // Queries shorter than 4 characters get a leading word boundary unless the language is
    // Chinese; for example "ab" must start a word, while "abcd" may match inside one.
    String trimStr = queryStr.length() >= 4 || language == Languages.CHINESE ? pattern : "\\b"
        + pattern;

    return Pattern.compile(trimStr, Pattern.CASE_INSENSITIVE);
  }

  public EntryRenderer createHighlighter() {
    return new HighlightingEntryRenderer(this);
  }

  @Override
  public void onItemClick(int wrappedPosition, long id, IntentHandler intentHandler) {
    // A negative position means the click fell outside the results, so it is only logged.
    if (wrappedPosition < 0) {
      Log.e(TAG, "Trying to handle item click, but did not click in results");
    } else {
      Intent intent = DictUtils.buildIntent(this.results, wrappedPosition, context);
      intentHandler.handleIntent(intent);
    }
  }

}
