package com.lannora.dictroid.results;

import android.util.Log;

/**
 * A {@link LoadController} that pauses loading when the number of results reaches the target
 * count. If the results reach the max size, loading is aborted.
 */
class ThresholdCallback extends LoadController {
  final ProgressiveResults outer;
  private final Object countLock;
  private final LoadController delegate;

  ThresholdCallback(ProgressiveResults outer, Object lock, Object countLock, LoadController delegate) {
    super(lock);
    this.outer = outer;
    this.countLock = countLock;
    this.delegate = delegate;
  }

  /**
   * Pause the source if the count reaches the target count.
   */
  @Override
  public LoadState getState() {
    // This runs under countLock, which ProgressiveResults passes as the same lock it updates
    // targetCount under, so the count and the target are read consistently.
    synchronized (this.countLock) {
      LoadState delegateState = this.delegate.getState();
      if (delegateState == LoadState.ABORTED) {
        // cancel result if parent canceled the request
        return LoadState.ABORTED;
      } else if (outer.source instanceof SearchResultSource
          && outer.source.getCount() >= 1000) {
        Log.d(ProgressiveResults.TAG, "Stream reached max size so finishing prematurely");
        outer.source.pause();
        return LoadState.ABORTED;
      } else if (delegateState == LoadState.PAUSED) {
        // let ultimate parent know that we are paused also
        return delegateState;
      } else if (outer.targetCount.get() < 0) {
        return LoadState.DEFAULT;
      } else if (outer.source.getCount() < outer.targetCount.get()) {
        return LoadState.DEFAULT;
      } else {
        return LoadState.PAUSED;
      }
    }
  }
}
