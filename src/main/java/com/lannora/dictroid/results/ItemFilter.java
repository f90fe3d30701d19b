/*
 * Contract for filters over a search result source, checked at three levels: the whole source, an
 * entry query, and a query within a subject.
 */
package com.lannora.dictroid.results;

import com.lannora.dictroid.audio.Query;
import com.lannora.dictroid.subject.AbstractSubject;

interface ItemFilter {
  public boolean isEnabled();

  public boolean accepts(SearchResultSource results);

  public boolean acceptsEntry(SearchResultSource results, Query query);

  public boolean acceptsEntryIn(SearchResultSource results, Query query, AbstractSubject subject);
}
