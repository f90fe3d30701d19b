/*
 * List adapter contract that also exposes the backing result source and handles a click given its
 * row position.
 */
package com.lannora.dictroid.render;

import android.widget.ListAdapter;

import com.lannora.dictroid.results.ResultSource;
import com.lannora.dictroid.util.IntentHandler;

public interface ResultsAdapter extends ListAdapter {
  public ResultSource getResults();

  public void onItemClick(int wrappedPosition, long id, IntentHandler intentHandler);
}
