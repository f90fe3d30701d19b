/*
 * Passes a loader's entries into a search source: each entry or batch is appended only if new,
 * then notifyIfActive is told whether anything new arrived, and its answer tells the loader
 * whether to continue.
 */
package com.lannora.dictroid.results;

import com.lannora.dictroid.entry.Entry;

import java.util.Collection;

/**
 * Feeds entries into a {@link SearchResultSource}, reporting whether loading should continue.
 */
class EntryFilter implements EntryAppendable {
  final SearchResultSource results;

  EntryFilter(SearchResultSource results) {
    this.results = results;
  }

  @Override
  public boolean appendEntry(Entry entry) {
    if (!results.notifyIfActive(false)) {
      return false; // aborted
    }
    if (entry == null) {
      return true; // only continue if not aborted
    } else {
      final boolean isNew = results.appendIfNew(entry);
      return results.notifyIfActive(isNew);
    }
  }

  @Override
  public boolean appendEntries(Collection entries) {
    if (entries == null) {
      throw new NullPointerException("entries null");
    }
    // An empty batch still checks for an abort, so a loader sending empty batches stops once the
    // source goes inactive.
    if (entries.isEmpty()) {
      return results.notifyIfActive(false);
    } else {
      boolean hasNew = false;
      for (Entry e : (Collection<Entry>) entries) {
        hasNew |= results.appendIfNew(e);
      }
      return results.notifyIfActive(hasNew);
    }
  }
}
