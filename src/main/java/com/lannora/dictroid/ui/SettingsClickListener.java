/*
 * Click handler that ignores the clicked view and starts the activity's voice recognition.
 */
package com.lannora.dictroid.ui;

import android.view.View;

class SettingsClickListener implements View.OnClickListener {

    final SearchActivity activity;

    SettingsClickListener(SearchActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View button) {
        activity.startVoiceRecognition();
    }

}
