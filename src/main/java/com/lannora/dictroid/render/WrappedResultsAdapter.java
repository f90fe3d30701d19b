/*
 * Combines a header adapter with a results adapter, passing EmptyCheck as the header condition so
 * the header is tied to the results having no rows. It relays changes from the results adapter to
 * itself and forwards clicks after removing header rows.
 */
package com.lannora.dictroid.render;

import android.content.Context;
import android.widget.ListAdapter;

import com.lannora.dictroid.results.ResultSource;
import com.lannora.dictroid.util.CombinedListAdapter;
import com.lannora.dictroid.util.IntentHandler;

public class WrappedResultsAdapter extends CombinedListAdapter implements ResultsAdapter {

  public WrappedResultsAdapter(ListAdapter headerAdapter, ResultsAdapter resultsAdapter,
      Context context) {
    super(headerAdapter, resultsAdapter, new EmptyCheck(resultsAdapter), context);
    resultsAdapter.registerDataSetObserver(new WrapperDataObserver(this));
  }

  @Override
  public ResultSource getResults() {
    return ((ResultsAdapter) this.resultsAdapter).getResults();
  }

  @Override
  public void onItemClick(int position, long id, IntentHandler intentHandler) {
    if (position < 0) {
      // ignore
      return;
    } else if (this.headerCondition.isShown()) {
      // When the header is shown its rows come first; for example, with 1 header row, position 3
      // reaches the results as 2.
      int size = this.headerAdapter.getCount();
      if (position < size) {
        // can't click on header
        return;
      } else {
        position -= size;
      }
    }
    ((ResultsAdapter) this.resultsAdapter).onItemClick(position, id, intentHandler);
  }
}
