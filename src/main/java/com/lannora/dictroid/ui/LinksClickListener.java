/*
 * Shows a cancelable "links" dialog that lists the given labels; a tap on one is handled by
 * AppLaunchClickListener, which receives the links list and the anchor view. The anchor supplies
 * the dialog's context, so the clicked view itself is ignored.
 */
package com.lannora.dictroid.ui;

import android.app.AlertDialog;
import android.view.View;

import com.lannora.hanping.app.R;

import java.util.List;

class LinksClickListener implements View.OnClickListener {

    private final View anchor;

    private final List links;

    private final CharSequence[] labels;

    LinksClickListener(View anchor, CharSequence[] labels, List links) {
        this.anchor = anchor;
        this.labels = labels;
        this.links = links;
    }

    @Override
    public void onClick(View ignored) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(anchor.getContext());
        builder.setCancelable(true);
        builder.setTitle(R.string.links);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setItems(labels, new AppLaunchClickListener(this, links, anchor));
        builder.show();

    }


}
