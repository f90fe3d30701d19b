/*
 * Receives the string value, as TextSubmitClickListener passes it from a dialog.
 */
package com.lannora.dictroid.framework;

public interface TextInputCallback {
  void accept(String value);
}
