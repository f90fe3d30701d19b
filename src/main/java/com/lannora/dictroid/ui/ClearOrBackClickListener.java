/*
 * Clear-or-back button handler. When the body flipper shows its third child (index 2), it empties
 * the query text and resets the handwriting view; otherwise it resets the search and shows the
 * keyboard.
 */
package com.lannora.dictroid.ui;

import android.view.View;

class ClearOrBackClickListener implements View.OnClickListener {

    final SearchActivity activity;

    ClearOrBackClickListener(SearchActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View ignored) {
        if (activity.bodyFlipper.getDisplayedChild() == 2) {
            activity.queryEditText.setText("");
            activity.handwritingView.reset();
        } else {
            SearchActivity.resetSearchFor(activity, true);
            SearchActivity.showKeyboardFor(activity, true);
        }
    }


}
