/*
 * Dialog button listener that passes the edit text's content, lower-cased and trimmed, to a text
 * input callback.
 */
package com.lannora.dictroid.framework;

import android.content.DialogInterface;
import android.widget.EditText;

class TextSubmitClickListener implements DialogInterface.OnClickListener {
  private final EditText editText;
  private final TextInputCallback callback;

  TextSubmitClickListener(EditText editText, TextInputCallback callback) {
    this.editText = editText;
    this.callback = callback;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // Example: "  Food " becomes "food". Lower-casing uses the default locale, and the clicked
    // button index is ignored.
    String input = this.editText.getText().toString().toLowerCase().trim();
    callback.accept(input);
  }
}
