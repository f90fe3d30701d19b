/*
 * Posted runnable that asks its list adapter to apply any deferred refresh.
 */
package com.lannora.dictroid.render;

class PendingNotifyTask implements Runnable {
  final ResultsListAdapter owner;

  PendingNotifyTask(ResultsListAdapter adapter) {
    this.owner = adapter;
  }

  @Override
  public void run() {
    this.owner.refreshIfPending();
  }
}
