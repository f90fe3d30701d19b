/*
 * LinkedHashSet copy of the given collection, keeping its iteration order and dropping duplicates,
 * whose clear, add and remove throw UnsupportedOperationException.
 */
package com.lannora.dictroid.util;

import java.util.Collection;
import java.util.LinkedHashSet;

class ReadOnlyLinkedHashSet extends LinkedHashSet {
  private boolean readOnly = false;

  public ReadOnlyLinkedHashSet(Collection collection) {
    super(collection);
    // readOnly stays false during super(collection), so the copy's own adds succeed.
    readOnly = true;
  }

  @Override
  public void clear() {
    if (readOnly)
      throw new UnsupportedOperationException();
    else
      super.clear();
  }

  @Override
  public boolean add(Object o) {
    if (readOnly)
      throw new UnsupportedOperationException();
    else
      return super.add(o);
  }

  @Override
  public boolean remove(Object o) {
    if (readOnly)
      throw new UnsupportedOperationException();
    else
      return super.remove(o);
  }

}
