/*
 * Relays each change of the inner results adapter to the wrapping adapter by calling its
 * notifyDataSetChanged.
 */
package com.lannora.dictroid.render;

import android.database.DataSetObserver;

class WrapperDataObserver extends DataSetObserver {
  final WrappedResultsAdapter owner;

  WrapperDataObserver(WrappedResultsAdapter adapter) {
    this.owner = adapter;
  }

  @Override
  public void onChanged() {
    this.owner.notifyDataSetChanged();
  }
}
