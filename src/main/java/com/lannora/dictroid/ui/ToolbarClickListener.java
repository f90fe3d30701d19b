/*
 * Click handler that ignores the clicked view and starts the activity's OCR recognition.
 */
package com.lannora.dictroid.ui;

import android.view.View;

class ToolbarClickListener implements View.OnClickListener {

    final SearchActivity activity;

    ToolbarClickListener(SearchActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View button) {
        activity.startOcrRecognition();
    }

}
