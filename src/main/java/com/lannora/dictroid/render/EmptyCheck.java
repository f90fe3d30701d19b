/*
 * Header condition that reports the header as shown exactly when the wrapped results adapter has
 * no rows.
 */
package com.lannora.dictroid.render;

import com.lannora.dictroid.util.HeaderCondition;

class EmptyCheck implements HeaderCondition {
  private final ResultsAdapter adapter;

  EmptyCheck(ResultsAdapter adapter) {
    this.adapter = adapter;
  }

  @Override
  public boolean isShown() {
    return this.adapter.getCount() == 0;
  }
}
