/*
 * Launches the app a user picks from a dialog list by fetching a LaunchableItem from the supplied
 * list at the picked index, then closes the dialog.
 */
package com.lannora.dictroid.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.lannora.dictroid.framework.LaunchableItem;

import java.util.List;

class AppLaunchClickListener implements DialogInterface.OnClickListener {

	final LinksClickListener	dialogHost;
	private final View				anchorView;
	@SuppressWarnings("rawtypes")
	private final List				apps;

	@SuppressWarnings("rawtypes")
	AppLaunchClickListener(final LinksClickListener dialogHost, final List apps, final View anchorView) {
		this.dialogHost = dialogHost;
		this.apps = apps;
		this.anchorView = anchorView;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		// which indexes the list directly, so the list order must match the dialog rows and each
		// entry must be a LaunchableItem.
		final LaunchableItem item = (LaunchableItem) apps.get(which);
		final Intent intent = item.getIntent();
		anchorView.getContext().startActivity(intent);
		dialog.dismiss();
	}
}
