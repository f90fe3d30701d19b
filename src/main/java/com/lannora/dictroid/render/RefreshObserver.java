/*
 * Observer on a result source; each change triggers a non-forced refresh of the owning list
 * adapter, which may defer it.
 */
package com.lannora.dictroid.render;

import android.database.DataSetObserver;

class RefreshObserver extends DataSetObserver {
  final ResultsListAdapter owner;

  RefreshObserver(ResultsListAdapter adapter) {
    this.owner = adapter;
  }

  @Override
  public void onChanged() {
    this.owner.refresh(false);
  }
}
