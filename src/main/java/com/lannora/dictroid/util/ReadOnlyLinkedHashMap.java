/*
 * LinkedHashMap copy of the given map, kept in that map's iteration order, whose clear, put,
 * putAll and remove throw UnsupportedOperationException.
 */
package com.lannora.dictroid.util;

import java.util.LinkedHashMap;
import java.util.Map;

class ReadOnlyLinkedHashMap extends LinkedHashMap {
  private boolean readOnly = false;

  public ReadOnlyLinkedHashMap(Map map) {
    super(map);
    // The flag is still false while super(map) copies the entries, so any mutator the copy calls
    // works; after this line each overridden mutator throws.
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
  public Object put(Object key, Object value) {
    if (readOnly)
      throw new UnsupportedOperationException();
    else
      return super.put(key, value);
  }

  @Override
  public void putAll(Map map) {
    if (readOnly)
      throw new UnsupportedOperationException();
    else
      super.putAll(map);
  }

  @Override
  public Object remove(Object key) {
    if (readOnly)
      throw new UnsupportedOperationException();
    else
      return super.remove(key);
  }
}
