/*
 * Runnable that gives an edit text focus and asks the input method manager to show the soft
 * keyboard for it.
 */
package com.lannora.dictroid.framework;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

class ShowKeyboardRunnable implements Runnable {
  private final EditText editText;
  private final Context context;

  ShowKeyboardRunnable(EditText editText, Context context) {
    this.editText = editText;
    this.context = context;
  }

  @Override
  public void run() {
    // Focus comes first because showSoftInput acts on the focused view.
    editText.requestFocus();
    InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(
        Context.INPUT_METHOD_SERVICE);
    // SHOW_IMPLICIT is a weaker request than SHOW_FORCED, which the system may decline.
    inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
  }
}
