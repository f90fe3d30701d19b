/*
 * Click handler for handwriting input. Non-pro users get a toast and nothing else. Pro users
 * either go straight to handwriting preparation or first see a terms dialog. The accepted-terms
 * flag is read from preferences once, cached in termsAccepted, and updated by TermsAcceptRunnable
 * on acceptance.
 */
package com.lannora.dictroid.ui;

import android.view.View;

import com.lannora.hanping.app.R;

class HandwritingClickListener implements View.OnClickListener {

    final SearchActivity activity;

    private final SearchController searchController;

    /**
     * Lazily determines whether or not terms have been accepted, the first time
     * the button is pushed.
     */
    Boolean termsAccepted;

    HandwritingClickListener(SearchActivity activity, SearchController searchController) {
        this.activity = activity;
        this.searchController = searchController;
        this.termsAccepted = null;
    }

    @Override
    public void onClick(View button) {
        final com.lannora.dictroid.framework.AppController appConf =
                searchController.getSessionManager().getAppConfig();
        if (!appConf.isPro()) {
            appConf.showToastResGravity(48,
                    R.string.handwriting_input_is_pro_only, new Object[0]);
            return;
        }
        // Null means not yet read: the preference is looked up only on the first pro click and
        // defaults to false when unset.
        if (termsAccepted == null) {
            termsAccepted =
                    activity.getPrefs().getBoolean("handwritingTermsAccepted",
                            false);
        }
        if (termsAccepted.booleanValue()) {
            activity.prepareHandwriting();
        } else {
            final String message = activity.getString(R.string.handwriting_terms);
            // Decline is given no action, so declining leaves termsAccepted false and the dialog
            // appears again on the next click.
            activity.dialogHelper.showOkCancelDialog(message,
                    R.string.accept, R.string.decline,
                    new TermsAcceptRunnable(this), null);
        }
    }

}
