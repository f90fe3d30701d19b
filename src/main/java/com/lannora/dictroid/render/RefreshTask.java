/*
 * Runnable posted to a handler that forces a refresh of its list adapter, skipping the
 * license-status deferral.
 */
package com.lannora.dictroid.render;

class RefreshTask implements Runnable {
  final ResultsListAdapter owner;

  RefreshTask(ResultsListAdapter adapter) {
    this.owner = adapter;
  }

  @Override
  public void run() {
    this.owner.refresh(true);
  }
}
