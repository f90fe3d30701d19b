/*
 * Presents a search as up to three sections: an optional message header (no matches, or not in
 * dictionary), the loaded results, and a footer shown while loading continues. Each position-based
 * method subtracts the header count when a message shows, then the result count, to route to the
 * header adapter, the inherited result rows or the footer adapter. Refreshes arrive from an
 * observer on the source and from posted tasks; when one cannot run, needsRefresh records it and
 * refreshIfPending applies it later. Rendering a footer row is what asks a streamed source for
 * more items.
 */
package com.lannora.dictroid.render;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lannora.dictroid.audio.Language;
import com.lannora.dictroid.audio.Languages;
import com.lannora.dictroid.framework.QueryRunner;
import com.lannora.dictroid.query.SubjectQuery;
import com.lannora.dictroid.query.WordListQuery;
import com.lannora.dictroid.results.ProgressiveResults;
import com.lannora.dictroid.results.ResultSource;
import com.lannora.dictroid.results.SearchResultSource;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.ErrorReporter;
import com.lannora.dictroid.util.LicenseStatus;
import com.lannora.dictroid.util.SingleViewAdapter;
import com.lannora.hanping.app.R;

import java.util.ConcurrentModificationException;
import java.util.concurrent.atomic.AtomicBoolean;

public class ResultsListAdapter extends HighlightingAdapter {
  @SuppressWarnings("hiding")
  private static final String TAG = ResultsListAdapter.class.getSimpleName();

  /**
   * When not null and reporting an expired trial without a purchase, non-forced refreshes are
   * deferred.
   */
  private final LicenseStatus scrollState;
  private final View headerView;
  private final SingleViewAdapter headerAdapter;
  private final TextView footerView;
  private final View progressView;
  private final SingleViewAdapter footerAdapter;
  private final QueryRunner prefs;
  /**
   * Set once a header message is shown; nothing here clears it, and while it is set refresh leaves
   * the header text alone.
   */
  private final AtomicBoolean showingMessage = new AtomicBoolean(false);
  /**
   * True when the source was unfinished at construction; cleared by a refresh that sees the source
   * finished.
   */
  private final AtomicBoolean footerVisible = new AtomicBoolean(false);
  /**
   * Set when a refresh is deferred; refreshIfPending clears it and getView posts a task to apply
   * it.
   */
  public final AtomicBoolean needsRefresh = new AtomicBoolean(false);
  /**
   * Snapshot of the source count taken at construction and at each applied refresh; all row
   * routing uses it, not the live count, so new rows appear only after a refresh.
   */
  private int resultCount;
  private Handler handler;

  public ResultsListAdapter(SubjectQuery filter, ResultSource results, QueryRunner prefs,
      LicenseStatus scrollState, Activity activity) {
    super(filter, results, 0, activity);
    this.prefs = prefs;
    this.scrollState = scrollState;
    this.handler = results.getAppSession().getHandler();
    this.resultCount = results.getCount();
    this.footerVisible.set(!results.isFinished());

    final LayoutInflater i = LayoutInflater.from(activity);
    this.headerView = i.inflate(R.layout.results_list_header_not_in_dictionary, null);
    this.headerAdapter = new SingleViewAdapter(this.headerView);
    this.headerAdapter.setEnabled(false);

    this.footerView = (TextView) i.inflate(R.layout.results_list_footer, null);
    this.progressView = i.inflate(R.layout.results_list_progress, null);
    this.footerAdapter = new SingleViewAdapter(this.footerView);
    this.footerAdapter.setView(this.progressView);
    this.footerAdapter.setEnabled(false);

    results.registerObserver(new RefreshObserver(this));
    // If there is already something to show, or the source is done, a forced refresh is posted so
    // the header and count are set without waiting for an observer callback.
    if (results.getCount() > 0 || results.isFinished()) {
      handler.post(new RefreshTask(this));
    }
  }

  @Override
  public void notifyDataSetChanged() {
    refresh(false);
  }

  /**
   * Three outcomes: defer when not forced and the license status calls for it; when the query
   * runner cannot run this source, defer only if its query still equals this adapter's filter and
   * otherwise drop the change; otherwise take a fresh count, set a header message if needed, hide
   * the footer when finished and notify observers.
   */
  void refresh(boolean force) {
    if (!force && this.scrollState != null && this.scrollState.isTrialExpired()
        && !this.scrollState.isPurchased()) {
      Log.i(TAG, "Don't update the list view while we are scrolling");
      needsRefresh.set(true);
    } else if (!this.prefs.canRun(this.results)) {
      if (AppUtils.equalsSafe(this.prefs.getQuery(), this.filter)) {
        // refresh later
        needsRefresh.set(true);
      }
    } else {
      // Reading isFinished before the count means a finished state always goes with a count taken
      // after it, so the final rows are not missed.
      final boolean isFinished = results.isFinished();
      resultCount = results.getCount();

      // don't update the header if we are already showing a message
      if (!showingMessage.get()) {
        // The runner hands its source on wrapped (ProgressiveResults), so it is unwrapped here.
        final SearchResultSource searchResults = SearchResultSource.find(this.results);
        if (searchResults != null) {
          Language language = searchResults.getLanguage();

          // The not-in-dictionary message for Chinese takes priority and can show even when
          // results exist; otherwise a message appears only for an empty, finished search.
          if (language == Languages.CHINESE && searchResults.ranOptionalStageWithNoResults()) {
            showNotInDictionary(searchResults.getQueryText());
          } else if (resultCount == 0 && isFinished) {
            showNoMatches(searchResults.getLanguage());
          }
        } else if (resultCount == 0 && isFinished) {
          showNoMatches(null);
        }
      }

      if (isFinished) {
        footerVisible.set(false);
      }
      // A ConcurrentModificationException while notifying is reported instead of propagated.
      try {
        super.notifyDataSetChanged();
      } catch (ConcurrentModificationException e) {
        ErrorReporter.logErrorWithDetails("concurrentModError", e, null, context);
      }
    }
  }

  /**
   * Hides the hanzi line and shows a no-items message for word-list queries, or no-matches
   * otherwise.
   */
  private void showNoMatches(Language language) {
    // hide hanzi view
    headerView.findViewById(R.id.HanziTextView).setVisibility(View.GONE);
    // use different message when quiz
    final int messageId;
    if (this.filter instanceof WordListQuery) {
      messageId = R.string.no_items;
    } else {
      messageId = R.string.no_matches;
    }
    ((TextView) headerView.findViewById(R.id.MessageTextView)).setText(messageId);
    showingMessage.set(true);
  }

  /**
   * Shows the query text in the hanzi line above the not-in-dictionary message.
   */
  private void showNotInDictionary(String queryStr) {
    ((TextView) headerView.findViewById(R.id.HanziTextView)).setText(queryStr);
    ((TextView) headerView.findViewById(R.id.MessageTextView))
        .setText(R.string.not_in_dictionary);
    showingMessage.set(true);
  }

  /**
   * Example: with a message showing, header and footer adapters of one row each, 5 results and the
   * footer visible, the count is 1 + 5 + 1 = 7.
   */
  @Override
  public int getCount() {
    int count = 0;
    if (showingMessage.get()) {
      count += headerAdapter.getCount();
    }
    count += resultCount;
    if (footerVisible.get()) {
      count += footerAdapter.getCount();
    }
    return count;
  }

  /**
   * Applies a deferred refresh, forced, only when the runner can run the source; getAndSet clears
   * the flag atomically, so two posted tasks cannot both refresh. Returns whether a refresh ran.
   */
  public boolean refreshIfPending() {
    if (prefs.canRun(results)) {
      if (needsRefresh.getAndSet(false)) {
        refresh(true);
        return true;
      } else {
        Log.i(TAG, "No notification necessary");
        return false;
      }
    } else {
      return false;
    }
  }

  /**
   * Positions past the results fall into the footer; rendering it sets the runner priority and
   * either posts the pending refresh or asks the source for more items around this position.
   */
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    final int relativePos;
    if (showingMessage.get()) {
      final int messageCount = headerAdapter.getCount();
      if (position < messageCount) {
        return headerAdapter.getView(position, convertView, parent);
      }
      relativePos = position - messageCount;
    } else {
      relativePos = position;
    }

    if (relativePos < resultCount) {
      return super.getView(relativePos, convertView, parent);
    } else if (footerVisible.get()) {
      int footerPosition = relativePos - resultCount;
      int footerCount = footerAdapter.getCount();
      View footerConvertView;
      if (footerPosition < footerCount) {
        footerConvertView = footerAdapter.getView(footerPosition, convertView, parent);
      } else {
        footerConvertView = null;
      }

      int priorityPosition = footerPosition - footerCount;
      prefs.setPriority(10);

      boolean urgent;
      // Urgent means the list has scrolled past its first row or, for other parents, that the
      // position is past 10.
      if (parent instanceof ListView) {
        urgent = ((ListView) parent).getFirstVisiblePosition() > 0;
      } else {
        urgent = position > 10;
      }

      // While a refresh is pending, a task is posted to apply it instead of requesting more items.
      if (needsRefresh.get()) {
        handler.post(new PendingNotifyTask(this));
      } else {
        // The position here still includes the header row; for example position 12, not urgent,
        // asks a streamed source for a target of 15.
        requestMoreItems(position, urgent);
      }
      // Null when the position lies beyond the footer adapter's rows.
      return footerConvertView;
    } else {
      return null;
    }
  }

  /**
   * Type ids are laid out as header types first, then result types, then footer types;
   * getItemViewType offsets each section's subtype by the counts before it.
   */
  @Override
  public int getViewTypeCount() {
    return headerAdapter.getViewTypeCount() + super.getViewTypeCount()
        + footerAdapter.getViewTypeCount();
  }

  /**
   * Negative subtypes pass through unchanged; for example, with one header type and the single
   * inherited result type, footer subtype 0 becomes 2.
   */
  @Override
  public int getItemViewType(int position) {
    int type = 0;
    if (showingMessage.get()) {
      final int messageCount = headerAdapter.getCount();
      if (position < messageCount) {
        int subtype = headerAdapter.getItemViewType(position);
        return subtype < 0 ? subtype : type + subtype;
      }
      position -= messageCount;
    }

    type += headerAdapter.getViewTypeCount();
    if (position < resultCount) {
      int subtype = super.getItemViewType(position);
      return subtype < 0 ? subtype : type + subtype;
    } else {
      type += super.getViewTypeCount();
      int footerPosition = position - resultCount;

      if (footerVisible.get()) {
        int footerCount = footerAdapter.getCount();
        if (footerPosition < footerCount) {
          int subtype = footerAdapter.getItemViewType(footerPosition);
          return subtype < 0 ? subtype : type + subtype;
        }
      }
      // -1 for positions past all sections, or in the footer range while the footer is hidden.
      return -1;
    }
  }

  @Override
  public ResultSource getResults() {
    return this.results;
  }

  /**
   * Header rows return the header adapter's item, result rows the entry, and positions past the
   * shown rows null.
   */
  @Override
  public Object getItem(int position) {
    if (showingMessage.get()) {
      final int messageCount = headerAdapter.getCount();
      if (position < messageCount) {
        return headerAdapter.getItem(position);
      }
      position -= messageCount;
    }

    if (position < resultCount) {
      return super.getItem(position);
    } else if (footerVisible.get()) {
      int footerPosition = position - resultCount;
      int footerCount = footerAdapter.getCount();
      if (footerPosition < footerCount) {
        return footerAdapter.getItem(footerPosition);
      } else {
        return null;
      }
    } else {
      return null;
    }
  }

  /**
   * Result ids come from the base adapter, which clamps negatives to 0; positions past the shown
   * rows give -1.
   */
  @Override
  public long getItemId(int position) {
    if (showingMessage.get()) {
      final int messageCount = headerAdapter.getCount();
      if (position < messageCount) {
        return headerAdapter.getItemId(position);
      }
      position -= messageCount;
    }

    if (position < resultCount) {
      return super.getItemId(position);
    } else if (footerVisible.get()) {
      int footerPosition = position - resultCount;
      int footerCount = footerAdapter.getCount();
      if (footerPosition < footerCount) {
        return footerAdapter.getItemId(footerPosition);
      } else {
        return -1;
      }
    } else {
      return -1;
    }
  }

  /**
   * Only sections currently shown take part.
   */
  @Override
  public boolean hasStableIds() {
    boolean stable = true;
    if (showingMessage.get()) {
      stable &= headerAdapter.hasStableIds();
    }
    stable &= super.hasStableIds();
    if (footerVisible.get()) {
      stable &= footerAdapter.hasStableIds();
    }
    return stable;
  }

  /**
   * Empty only when every shown section is empty and no results are counted.
   */
  @Override
  public boolean isEmpty() {
    boolean isEmpty = true;
    if (showingMessage.get()) {
      isEmpty &= headerAdapter.isEmpty();
    }
    isEmpty &= resultCount <= 0;
    if (footerVisible.get()) {
      isEmpty &= footerAdapter.isEmpty();
    }
    return isEmpty;
  }

  @Override
  public boolean areAllItemsEnabled() {
    return true;
  }

  /**
   * Header and footer rows defer to their adapters, both built with setEnabled(false); positions
   * past the shown rows are disabled.
   */
  @Override
  public boolean isEnabled(int position) {
    if (showingMessage.get()) {
      final int messageCount = headerAdapter.getCount();
      if (position < messageCount) {
        return headerAdapter.isEnabled(position);
      }
      position -= messageCount;
    }

    if (position < resultCount) {
      return super.isEnabled(position);
    } else if (footerVisible.get()) {
      int footerPosition = position - resultCount;
      int footerCount = footerAdapter.getCount();
      if (footerPosition < footerCount) {
        return footerAdapter.isEnabled(footerPosition);
      } else {
        return false;
      }
    } else {
      return false;
    }
  }

  /**
   * Header clicks are ignored and footer clicks only logged; result positions are shifted past the
   * header before the base handler builds the intent.
   */
  @Override
  public void onItemClick(int position, long id, com.lannora.dictroid.util.IntentHandler intentHandler) {
    if (showingMessage.get()) {
      final int messageCount = headerAdapter.getCount();
      if (position < messageCount) {
        // clicked on header, do nothing
        return;
      }
      position -= messageCount;
    }

    if (position < resultCount) {
      super.onItemClick(position, id, intentHandler);
    } else if (footerVisible.get()) {
      Log.w(TAG, "Unexpected click on footer");
    }
  }

  /**
   * Resets the stream if the results are streamed.
   */
  public void resetStream() {
    // Through ProgressiveResults.reset this requests zero items, which drops the load target to 0.
    if (this.results instanceof ProgressiveResults) {
      ((ProgressiveResults) this.results).reset();
    }
  }

  /**
   * If results are streamed, requests more items to be loaded.
   */
  public boolean requestMoreItems(int position, boolean urgent) {
    // Returns false for sources that are not streamed, or when the streamed target did not grow.
    if (!(results instanceof ProgressiveResults)) {
      return false;
    }
    return ((ProgressiveResults) results).requestMore(position, urgent);
  }
}
