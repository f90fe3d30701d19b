/*
 * Accept action of the handwriting terms dialog. It saves handwritingTermsAccepted as true,
 * updates the owning listener's cached flag so preferences are not read again, and then prepares
 * handwriting.
 */
package com.lannora.dictroid.ui;

import android.content.SharedPreferences;

class TermsAcceptRunnable implements Runnable {

    final HandwritingClickListener owner;

    TermsAcceptRunnable(HandwritingClickListener handwritingClickListener) {
        this.owner = handwritingClickListener;
    }

    @Override
    public void run() {
        final SharedPreferences.Editor editor = owner.activity.getPrefs().edit();
        editor.putBoolean("handwritingTermsAccepted", true);
        editor.commit();
        owner.termsAccepted = true;
        owner.activity.prepareHandwriting();
    }

}
