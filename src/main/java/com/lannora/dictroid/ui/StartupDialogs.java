/*
 * Decides which one-time dialog or notification to show: a welcome or what's-new dialog based on
 * the install state, a move-to-SD prompt, catalogue announcements, and an app-update status bar
 * notification. Each path records what it showed in shared preferences as it shows it, so later
 * calls skip it. Startup dialogs are checked once per process through a static flag. The instance
 * methods take preferences and context from the AppController and the activity and dialogs from
 * the DialogHelper.
 */
package com.lannora.dictroid.ui;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.lannora.dictroid.framework.AppController;
import com.lannora.dictroid.framework.AppInfo;
import com.lannora.dictroid.util.Announcement;
import com.lannora.dictroid.util.AppCat;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.EmberPreferences;
import com.lannora.dictroid.util.ErrorReporter;
import com.lannora.dictroid.util.UpdateState;
import com.lannora.dictroid.util.MarketManager;
import com.lannora.hanping.app.R;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;

/**
 * Centralizes startup dialogs shown on certain conditions.
 * 
 */
public class StartupDialogs {

	final AppController host;

	final DialogHelper dialogs;

	/**
	 * Static, so it persists across instances. It is set before any check runs, so a second call
	 * returns false even if the first call showed nothing.
	 */
	private static boolean startupChecked = false;

	public StartupDialogs(AppController app,
			final DialogHelper newDialogHelper) {
		this.host = app;
		this.dialogs = newDialogHelper;
	}

	/**
	 * @return true if a dialog was shown
	 */
	public boolean showStartupDialogs() {

		boolean showedDialog = false;

		if (!startupChecked) {

			startupChecked = true;

			final UpdateState installState = host.prefs.getInstallState();

			switch (installState) {
			case JUST_INSTALLED:
				dialogs.showWelcomeDialog();
				showedDialog = true;
				break;

			case JUST_UPDATED:
				// The what's-new dialog is shown only when the default locale language is English;
				// otherwise JUST_UPDATED shows nothing.
				if (AppUtils.equalsSafe(Locale.ENGLISH.getLanguage(), Locale
						.getDefault().getLanguage())) {
					dialogs.showWhatsNewDialog();
					showedDialog = true;
				}
				break;

			default:
				break;
			}

			// The move-to-SD prompt appears only if all of these hold: no install-state dialog was
			// shown, the app is pro, the SDK level is 8 or higher, the prompt has not been shown
			// before, and app storage is in use.
			if (!showedDialog
					&& host.isPro()
					&& AppUtils.getSdkLevel() >= 8
					&& !host.prefs.getBoolean("alreadyShownMoveToSdMessage",
							false)
							&& AppUtils.shouldUseAppStorage(host.appContext)) {
				final Intent intent = AppUtils.getAppDetailsIntent(host.appContext.getPackageName());
				// With no app details intent, the positive button resource is passed as 0 instead
				// of move_to_internal.
				dialogs.showOkCancelDialogWithTitleRes(R.string.move_to_sd_card,
						host.appContext.getString(R.string.move_to_sd_card_message),
						intent == null ? 0 : R.string.move_to_internal,
						R.string.cancel, new OpenAppDetails(this, intent), null);
				// The flag is written right after the dialog is requested, so the prompt is shown
				// at most once.
				final SharedPreferences.Editor editor = host.prefs.edit();
				editor.putBoolean("alreadyShownMoveToSdMessage", true);
				editor.commit();
				ErrorReporter.logEventWithContext("displayMoveToSdDialog",
						null, host.appContext);	
				showedDialog = true;
			}
		}
		return showedDialog;
	}

	/**
	 * Checks for recent announcements to display
	 * 
	 * @return true if an announcement was shown
	 */
	public boolean showAnnouncement() {
		boolean showedDialog = false;
		final AppCat appCat = host.getCatalog(false);
		if (appCat != null) {
			// -1 is the default when no announcement has been shown yet.
			int lastShownAnnouncementId = host.prefs.getInt(
					"lastShownAnnouncementId", -1);
			final Announcement announcement = appCat
					.getAnnouncement(lastShownAnnouncementId);
			if (announcement != null) {
				ErrorReporter.logEvent("displayAnnouncement",
						Collections.singletonMap("id",
								String.valueOf(announcement.id)));

				// The id is saved before the dialog is built, so it is recorded even if showing
				// the dialog fails.
				lastShownAnnouncementId = announcement.id;

				final SharedPreferences.Editor editor = host.prefs.edit();
				editor.putInt("lastShownAnnouncementId",
						lastShownAnnouncementId);
				editor.commit();

				final AlertDialog.Builder builder = new AlertDialog.Builder(
						dialogs.activity);
				builder.setIcon(R.drawable.app_icon);
				builder.setTitle(R.string.announcement);
				builder.setMessage(announcement.text);
				builder.setPositiveButton(R.string.more,
						new AnnouncementClickListener(this, announcement));
				// Cancel passes a null listener, so it only closes the dialog.
				builder.setNeutralButton(R.string.cancel, null);
				builder.show();
				showedDialog = true;
			}
		}
		return showedDialog;
	}

	/**
	 * Builds a view intent for the release notes URL string resource; it is the fallback when no
	 * market intent exists.
	 */
	public static Intent releaseNotesIntent(final Context context) {
		final Intent releaseNotesIntent = new Intent(Intent.ACTION_VIEW);
		releaseNotesIntent.setData(Uri.parse(context
				.getString(R.string.release_notes_url)));
		return releaseNotesIntent;
	}

	/**
	 * Shows Android Status Bar notification with prompt to download latest
	 * version, but never more than once per 10 days. If the network is not
	 * connected, does nothing.
	 * 
	 * @return true if the notification was shown
	 */
	public static boolean showUpdateNotification(final int updatePathV,
			final int updateDbV, final EmberPreferences prefs,
			final MarketManager market) {

		final boolean showedDialog;
		// With no network connection nothing is shown and no preference is changed.
		if (!AppUtils.isNetworkConnected(prefs.getContext()))
			showedDialog = false;
		else {
			/* check if we have notified the user recently */
			final long now = System.currentTimeMillis();
			// Ten days in milliseconds is 864,000,000, which fits in int arithmetic. A stored time
			// at or before now minus that, or the default -1, allows a new notification.
			final long recentTime = now - 10 * 24 * 60 * 60 * 1000;
			final long lastUpdateAppTime = prefs.getLong("lastShownUpdateApp",
					-1);
			if (lastUpdateAppTime <= recentTime) {

				final Context context = prefs.getContext();

				/* log the event */
				final Map eventContext = Collections.singletonMap("updatePath",
						new StringBuilder().append(updatePathV).append("-")
								.append(updateDbV).toString());
				ErrorReporter.logEvent("displayUpdateAppNotification",
						eventContext);

				/* prefer the market app */
				Intent intent = market.getMarketIntent(true);

				/* next, fall back on viewing the release notes URL */
				if (intent == null) {
					intent = releaseNotesIntent(context);
				}

				/* remember notification was shown */
				final SharedPreferences.Editor editor = prefs.edit();
				editor.putLong("lastShownUpdateApp", now);
				editor.commit();

				// FLAG_UPDATE_CURRENT updates an existing matching pending intent with the new
				// intent's extras.
				final PendingIntent contentIntent = PendingIntent.getActivity(
						context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

				// Set the icon, scrolling text and timestamp
				final String tickerText = context
						.getString(R.string.app_update_available);
				final Notification n = new Notification(R.drawable.app_icon,
						tickerText, now);

				// Set the info for the views that show in the notification
				// panel.
				n.setLatestEventInfo(context,
						AppInfo.getAppName(context),
						context.getString(R.string.app_update_available),
						contentIntent);

				// The notification clears when tapped and alerts only the first time it is posted.
				n.flags = Notification.FLAG_AUTO_CANCEL
						| Notification.FLAG_ONLY_ALERT_ONCE;

				// Send the notification.
				final NotificationManager nm = ((NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE));
				// Uses a fixed id of 1, so a later update notification replaces this one.
				nm.notify(1, n);
				showedDialog = true;
			} else
				showedDialog = false;
		}
		return showedDialog;
	}
}
