package com.lannora.dictroid.render;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.lannora.dictroid.entry.Entry;
import com.lannora.dictroid.query.SubjectQuery;
import com.lannora.dictroid.results.ResultSource;

/**
 * Base adapter over a ResultSource. Subclasses supply the row views through newView and
 * bindView.
 */
public abstract class AbstractResultsAdapter extends BaseAdapter implements ResultsAdapter {
  @SuppressWarnings("hiding")
  private static final String TAG = ResultsAdapter.class.getSimpleName();

  protected SubjectQuery filter;

  protected boolean hasCursor;
  protected Context context;

  protected ResultSource results;

  public AbstractResultsAdapter(SubjectQuery filter, ResultSource results, int flags,
      Context activity) {
    // configure runs before filter is assigned, so filter is still null while configure runs.
    configure(activity, results, flags);
    this.filter = filter;
  }

  void configure(Context context, ResultSource results, int flags) {
    // hasCursor only tracks whether results is non-null.
    boolean cursorPresent = results != null;
    this.results = results;
    this.hasCursor = cursorPresent;
    this.context = context;
  }

  @Override
  public ResultSource getResults() {
    return this.results;
  }

  @Override
  public int getCount() {
    // With no results the count is 0, so the list never asks getView for a row.
    if (hasCursor && this.results != null) {
      return this.results.getCount();
    } else {
      return 0;
    }
  }

  @Override
  public Object getItem(int position) {
    if (hasCursor && this.results != null) {
      return this.results.getEntry(position);
    } else {
      return null;
    }
  }

  @Override
  public long getItemId(int position) {
    if (hasCursor && this.results != null) {
      long id = this.results.getItemId(position);
      // Negative ids from the source are reported as 0.
      return id < 0 ? 0 : id;
    } else {
      return 0;
    }
  }

  @Override
  public boolean hasStableIds() {
    // Stable ids are claimed, so getItemId must keep giving the same id for the same entry.
    return true;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    if (!hasCursor) {
      // getView must return a view, so a call with no results fails loudly instead of returning
      // null.
      throw new IllegalStateException("this should only be called when the cursor is valid");
    }
    Entry e = results.getEntry(position);
    if (e == null) {
      throw new IllegalStateException("couldn't get entry at position " + position);
    }
    View v;
    // A reused convertView must come from newView; bindView in HighlightingAdapter throws for a
    // view without its holder tag.
    if (convertView == null) {
      v = newView(context, results, parent);
    } else {
      v = convertView;
    }
    bindView(v, context, e);
    return v;
  }

  /**
   * @see android.widget.BaseAdapter#getDropDownView(int, android.view.View,
   *      android.view.ViewGroup)
   */
  @Override
  public View getDropDownView(int position, View convertView, ViewGroup parent) {
    // Unlike getView, this returns null when there are no results.
    if (hasCursor) {
      View view;
      if (convertView == null) {
        view = newDropDownView(context, results, parent);
      } else {
        view = convertView;
      }
      Entry entry = results.getEntry(position);
      bindView(view, context, entry);
      return view;
    } else {
      return null;
    }
  }

  /**
   * <p>
   * Makes a new view to hold an entry in the drop down.
   * </p>
   *
   * @param context Interface to application's global information
   * @param results The results from which to get the data.
   * @param parent The parent to which the new view is attached to
   * @return the newly created view.
   */
  public View newDropDownView(Context context, ResultSource results, ViewGroup parent) {
    // By default the drop-down uses the same view as the list.
    return newView(context, results, parent);
  }

  /**
   * <p>
   * Makes a new view to hold an entry.
   * </p>
   *
   * @param context Interface to application's global information
   * @param cursor The results from which to get the data.
   * @param parent The parent to which the new view is attached to
   * @return the newly created view.
   */
  public abstract View newView(Context context, ResultSource cursor, ViewGroup parent);

  /**
   * <p>
   * Bind an existing view to an entry
   * </p>
   *
   * @param view Existing view, returned earlier by newView
   * @param context Interface to application's global information
   * @param entry The entry to show.
   */
  public abstract void bindView(View view, Context context, Entry entry);
}
