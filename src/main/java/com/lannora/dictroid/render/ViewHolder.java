package com.lannora.dictroid.render;

import android.widget.TextView;

/**
 * Kept in the row view's tag so bindView finds the text view without searching the view tree on
 * every bind.
 */
public class ViewHolder {
  final TextView textView;

  /**
   * Holds the text view of a list item.
   *
   * @param textView Reference to the TextView instance in the list
   */
  public ViewHolder(TextView textView) {
    this.textView = textView;
  }
}
