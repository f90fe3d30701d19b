/*
 * Click handler that first shows the soft keyboard for the activity and then opens the system
 * input method picker, so the user can switch keyboards from the search screen.
 */
package com.lannora.dictroid.ui;

import android.view.View;
import android.view.inputmethod.InputMethodManager;

class InputPickerClickListener implements View.OnClickListener {

    final SearchActivity activity;

    private final InputMethodManager inputMethodManager;

    InputPickerClickListener(SearchActivity activity, InputMethodManager inputMethodManager) {
        this.activity = activity;
        this.inputMethodManager = inputMethodManager;
    }

    @Override
    public void onClick(View button) {
        SearchActivity.showKeyboardFor(activity, true);
        inputMethodManager.showInputMethodPicker();
    }

}
