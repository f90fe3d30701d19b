/*
 * Item filter that accepts only at the entry-query level, and only for SPREAD mode with a
 * default-language query; source-level and subject-level checks always reject.
 */
package com.lannora.dictroid.results;

import com.lannora.dictroid.audio.Languages;
import com.lannora.dictroid.audio.MatchMode;
import com.lannora.dictroid.audio.Query;
import com.lannora.dictroid.subject.AbstractSubject;

class SpreadItemFilter implements ItemFilter {
  final MatchMode mode;
  final boolean enabled;

  public SpreadItemFilter(MatchMode mode, boolean enabled) {
    this.mode = mode;
    this.enabled = enabled;
  }

  @Override
  public boolean isEnabled() {
    return enabled;
  }

  @Override
  public boolean accepts(SearchResultSource results) {
    return false;
  }

  @Override
  public boolean acceptsEntry(SearchResultSource results, Query query) {
    // The equals call is made on the constant, so a null query language gives false rather than an
    // exception.
    return mode == MatchMode.SPREAD && Languages.DEFAULT_LANG.equals(query.lang);
  }

  @Override
  public boolean acceptsEntryIn(SearchResultSource results, Query query, AbstractSubject subject) {
    return false;
  }
}
