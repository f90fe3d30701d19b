/*
 * Maps a tapped row of the dictionary-choice dialog to an action. The dialog can show an optional
 * upgrade row and then an optional OCR row ahead of the product rows, so the index is shifted past
 * whichever leading rows are shown before it indexes choices and checked.
 */
package com.lannora.dictroid.ui;

import android.content.DialogInterface;

import com.lannora.dictroid.manager.BuiltInDict;
import com.lannora.dictroid.util.ErrorReporter;

class DialogChoiceListener implements
        DialogInterface.OnClickListener {

    final SearchActivity activity;

    private final BuiltInDict[] choices;
    private final boolean[] checked;
    private final boolean showUpgradePrompt;
    private final boolean showOcrPrompt;

    DialogChoiceListener(SearchActivity activity,
                         boolean showUpgradePrompt,
                         boolean showOcrPrompt,
                         BuiltInDict[] choices,
                         boolean[] checked) {
        this.activity = activity;
        this.showUpgradePrompt = showUpgradePrompt;
        this.showOcrPrompt = showOcrPrompt;
        this.choices = choices;
        this.checked = checked;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Example: with both prompts shown, which 2 matches neither prompt, is decremented twice
        // and selects choices[0]; with neither prompt shown, which 2 selects choices[2].
        int ix = which;
        if (showUpgradePrompt) {
            if (ix == 0) {
                ErrorReporter.logEvent("displayUpgradeToProDialog", null);
                activity.dialogHelper.showDefaultUpgradeDialog();
                return;
            }
            ix--;
        }
        if (showOcrPrompt) {
            if (ix == 0) {
                ErrorReporter.logEvent("displayOcrAppDialog", null);
                activity.dialogHelper.showCameraAppDialog();
                return;
            }
            ix--;
        }
        activity.onProductClicked(choices[ix], checked[ix]);
    }

}
