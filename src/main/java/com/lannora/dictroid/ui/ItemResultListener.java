package com.lannora.dictroid.ui;

import android.content.Intent;

import com.lannora.dictroid.util.IntentHandler;

/**
 * Intents from result items start with BROWSE_REQUEST_CODE, so the reply reaches the activity's
 * onActivityResult.
 */
class ItemResultListener implements IntentHandler {

    final ItemClickListener listener;

    ItemResultListener(ItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void handleIntent(Intent intent) {
        listener.activity.startActivityForResult(intent, SearchActivity.BROWSE_REQUEST_CODE);
    }

}
