package com.lannora.dictroid.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.lannora.dictroid.util.Announcement;
import com.lannora.dictroid.util.ErrorReporter;

import java.util.Map;
import java.util.TreeMap;

/**
 * Handles the announcement dialog's positive button. The license manager turns the announcement
 * URI into a market URI, which is opened with an ACTION_VIEW intent from the dialog helper's
 * activity. A null result opens nothing, and any exception is logged with the announcement's id
 * and URI instead of being thrown.
 */
class AnnouncementClickListener implements DialogInterface.OnClickListener {

	final StartupDialogs owner;

	private final Announcement announcement;

	AnnouncementClickListener(final StartupDialogs newOwner,
			final Announcement newAnnouncement) {
		this.owner = newOwner;
		this.announcement = newAnnouncement;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		try {
			final Uri uri = this.owner.host.licenseManager
					.toMarketUri(this.announcement.uri);
			if (uri != null) {
				final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				this.owner.dialogs.activity.startActivity(intent);
			}
		} catch (Exception e) {
			// The TreeMap keeps the detail keys in sorted order.
			final Map details = new TreeMap();

			details.put("id", String.valueOf(this.announcement.id));
			details.put("uri", String.valueOf(this.announcement.uri));

			ErrorReporter.logErrorWithDetails("announcementError", e, details,
					this.owner.host.appContext);
		}
	}
}
