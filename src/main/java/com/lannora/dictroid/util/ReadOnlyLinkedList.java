/*
 * LinkedList copy of the given collection in its iteration order, whose clear, add(Object) and
 * remove(Object) throw UnsupportedOperationException.
 */
package com.lannora.dictroid.util;

import java.util.Collection;
import java.util.LinkedList;

class ReadOnlyLinkedList extends LinkedList {
  private boolean readOnly = false;

  public ReadOnlyLinkedList(Collection collection) {
    super(collection);
    // Turned on only after super(collection) has filled the list, so the copy is not refused.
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
