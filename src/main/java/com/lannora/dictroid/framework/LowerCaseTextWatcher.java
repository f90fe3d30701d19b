/*
 * Text watcher for a name field that forces the input to lower case. It enables the button only
 * for a trimmed, non-blank name not already in the existing names.
 */
package com.lannora.dictroid.framework;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;

import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.StringUtils;

import java.util.Arrays;

class LowerCaseTextWatcher implements TextWatcher {
  private final EditText editText;
  private final Button button;
  private final CharSequence[] existingNames;

  LowerCaseTextWatcher(EditText editText, Button button, CharSequence[] existingNames) {
    this.editText = editText;
    this.button = button;
    this.existingNames = existingNames;
  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
  }

  @Override
  public void afterTextChanged(Editable s) {
    String mixed = s.toString();
    // toLowerCase() uses the default locale.
    String lower = mixed.toLowerCase();
    // setText fires this watcher again with the lowered text, so the button state is set on that
    // second pass; the cursor is moved to the end.
    if (!AppUtils.equalsSafe(mixed, lower)) {
      editText.setText(lower);
      editText.setSelection(lower.length());
    } else {
      lower = lower.trim();
      // binarySearch requires existingNames to be sorted; a negative result means the trimmed name
      // is absent.
      button.setEnabled(!StringUtils.isBlank(lower) &&
          Arrays.binarySearch(existingNames, lower) < 0);
    }
  }
}
