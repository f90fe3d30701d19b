/*
 * Loads a wrapped source in steps: load installs a ThresholdCallback that pauses the source once
 * its count reaches targetCount, and requestMore raises that target as the list scrolls, waking
 * the loader with notifyAll. targetCount and requestedCount start at -1, meaning no limit; reset
 * requests zero items. Both setters synchronize on the lock taken from the load callback, so
 * notifications made before load use a private object and wake no loader.
 */
package com.lannora.dictroid.results;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Wraps a {@link ResultSource} to make it support progressive/streaming loading.
 */
public class ProgressiveResults extends ResultSourceWrapper {
  static final String TAG = ProgressiveResults.class.getSimpleName();

  private LoadController streamCallback;

  private Object lock = new Object();

  /**
   * The number of entries to load before pausing.
   */
  final AtomicInteger targetCount = new AtomicInteger(-1);

  private final AtomicInteger requestedCount = new AtomicInteger(-1);

  public ProgressiveResults(ResultSource delegate) {
    super(delegate);
  }

  @Override
  public boolean load(LoadController callback) {
    if (callback == null) {
      throw new NullPointerException("parentCallback null");
    }
    this.lock = callback.getLock();
    synchronized (this) {
      streamCallback = new ThresholdCallback(this, lock, lock, callback);
    }
    return super.load(streamCallback);
  }

  private void setRequested(int requested) {
    final Object lock = this.lock;
    synchronized (lock) {
      if (source.isFinished()) {
        return;
      } else if (requestedCount.get() != requested) {
        // A zero request sets the target to 0, so the next threshold check pauses loading.
        if (requested == 0) {
          targetCount.set(requested);
        } else if (targetCount.get() < 0) {
          // stream hasn't started yet. will be updated later in setTarget()
          requestedCount.set(requested);
          return;
        } else if (requested >= 0 && requested < targetCount.get()) {
          requested = targetCount.get();
          if (requestedCount.get() == requested) {
            return;
          }
        }

        requestedCount.set(requested);
        lock.notifyAll();
      }
    }
  }

  private boolean setTarget(int target) {
    final Object lock = this.lock;
    synchronized (lock) {
      if (source.isFinished()) {
        return false;
      } else if (targetCount.get() != target) {
        if (target >= 0) {
          if (target <= targetCount.get()) {
            return false;
          }
          targetCount.set(target);
          // A pending request below the new target is raised to it, so the request never trails
          // the target.
          if (requestedCount.get() >= 0 && requestedCount.get() < target) {
            requestedCount.set(target);
          }
        } else {
          targetCount.set(-1);
          requestedCount.set(-1);
        }
        lock.notifyAll();

        return true;
      } else {
        return false;
      }
    }
  }

  /**
   * Urgent requests look 20 items past the position, others 3, with a floor of 10; for example
   * position 4, not urgent, gives 7, raised to 10. setTarget ignores a target that does not exceed
   * the current one.
   */
  public boolean requestMore(int itemCount, boolean urgent) {
    if (source.isFinished()) {
      return false;
    }
    int minSize = 10;
    int targetCount;
    if (urgent) {
      targetCount = itemCount + 20;
    } else {
      targetCount = itemCount + 3;
    }
    if (targetCount < minSize) {
      targetCount = minSize;
    }
    return setTarget(targetCount);
  }

  public void reset() {
    setRequested(0);
  }
}
