/*
 * Builds and shows the app's alert dialogs for one Activity, wiring each button to a small
 * listener or runnable that holds a task. Several paths meet in showRetryDialog: it runs the task
 * at once when its Precondition holds, and otherwise shows a non-cancelable dialog whose Retry
 * button checks the precondition again, so market launches and confirmed actions wait for network
 * connectivity. The upgrade and camera dialogs reach showMarketDialog. The database error dialog
 * ends by handing the bad file to AppUtils.rotateBackup and finishing the activity.
 */
package com.lannora.dictroid.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.net.Uri;

import com.lannora.dictroid.framework.AppController;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.ErrorReporter;
import com.lannora.dictroid.util.MarketManager;
import com.lannora.dictroid.util.MarketType;
import com.lannora.dictroid.util.SqliteDbUtils;
import com.lannora.hanping.app.R;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

public class DialogHelper {
	public final Activity activity;

	@SuppressWarnings("unused")
	private static final String TAG = DialogHelper.class.getSimpleName();

	public DialogHelper(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Resolves a string resource through the activity's Resources and substitutes formatArgs into
	 * its placeholders.
	 */
	private String getString(int resId, Object... formatArgs) {
		return activity.getResources().getString(resId, formatArgs);
	}

	/**
	 * The neutral OK button runs onDismissRunnable if it is non-null; cancelable decides whether
	 * back or outside touches close the dialog, and closing it that way does not run the runnable.
	 */
	public void showMessageDialog(final String message,
			final Runnable onDismissRunnable, boolean cancelable) {
		final AlertDialog dialog = new AlertDialog.Builder(activity).create();
		dialog.setIcon(R.drawable.app_icon);
		setDefaultTitle(dialog);
		dialog.setMessage(message);
		dialog.setCancelable(cancelable);
		dialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.ok),
				new OkClickListener(onDismissRunnable));
		dialog.show();
	}

	/**
	 * Show a dialog with Ok/Cancel buttons with a given message and the default title
	 *
	 * @param cancelButtonResId set to negative to hide
	 */
	public void showOkCancelDialog(CharSequence message, int okButtonResId,
			int cancelButtonResId, Runnable onConfirm, Runnable onCancel) {
		// Uses the generic app name as title; see showTwoButtonDialog for how button ids and a
		// null onCancel behave.
		showOkCancelDialogWithTitleRes(R.string.app_name_generic, message,
				okButtonResId, cancelButtonResId, onConfirm, onCancel);
	}

	public void showOkCancelDialogWithTitleRes(int titleResId,
			CharSequence message, int okButtonResId, int cancelButtonResId,
			Runnable onConfirm, Runnable onCancel) {
		showTitledOkCancelDialog(getString(titleResId), message,
				okButtonResId, cancelButtonResId, onConfirm, onCancel);
	}

	public void showTitledOkCancelDialog(String title, CharSequence message,
			int okButtonResId, int cancelButtonResId, Runnable onConfirm,
			Runnable onCancel) {
		// The icon is always the app icon; OK maps to the positive button and Cancel to the
		// negative one.
		showTwoButtonDialog(R.drawable.app_icon, title, message, okButtonResId,
				cancelButtonResId, onConfirm, onCancel);
	}

	/**
	 * Show a dialog with two buttons with a given message, title, and icon
	 *
	 * @param onSecondButtonClick      set to null to make dialog cancelable
	 */
	public void showTwoButtonDialog(int iconResId, String title,
			CharSequence message, int firstButtonCaptionResId,
			int secondButtonCaptionResId, Runnable onFirstButtonClick,
			Runnable onSecondButtonClick) {
		final AlertDialog dialog = new AlertDialog.Builder(activity).create();
		dialog.setIcon(iconResId);
		dialog.setTitle(title);
		dialog.setMessage(message);
		// Cancelable only when there is no second-button task, so a back press can't close a
		// dialog without its cancel task running.
		dialog.setCancelable(onSecondButtonClick == null);
		// A caption id of 0 or below leaves that button out; a null runnable still shows the
		// button, which then only dismisses the dialog.
		if (firstButtonCaptionResId > 0)
			dialog.setButton(AlertDialog.BUTTON_POSITIVE,
					getString(firstButtonCaptionResId),
					new ConfirmClickListener(onFirstButtonClick));
		if (secondButtonCaptionResId > 0)
			dialog.setButton(AlertDialog.BUTTON_NEGATIVE,
					getString(secondButtonCaptionResId),
					new CancelClickListener(onSecondButtonClick));
		dialog.show();
	}

	public void showDatabaseErrorDialog(Exception exception, final File dbFile) {

		// TreeMap keeps the logged parameters sorted by key.
		Map<String, String> params = new TreeMap<String, String>();
		params.put("exception", String.valueOf(exception));
		params.put("dbFile", String.valueOf(dbFile));
		ErrorReporter.logEventWithContext("displayDatabaseErrorDialog", params, activity);

		// dbFile may be null
		final AlertDialog alertDialog = new AlertDialog.Builder(activity)
				.create();
		// This is the only button and the dialog is not cancelable, so the user leaves it through
		// DeleteBadDbClickListener, which finishes the activity.
		alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL,
				getString(R.string.finish), new DeleteBadDbClickListener(dbFile));
		// The most specific title wins: SQLiteDatabaseCorruptException first, then anything
		// SqliteDbUtils.isCorruptionError recognises, else the app name.
		if (exception instanceof SQLiteDatabaseCorruptException)
			alertDialog.setTitle(R.string.corrupt_database_error);
		else if (SqliteDbUtils.isCorruptionError(exception))
			alertDialog.setTitle(R.string.database_error);
		else
			setDefaultTitle(alertDialog);
		alertDialog.setIcon(R.drawable.app_icon);
		alertDialog.setCancelable(false);
		alertDialog.setMessage(getString(R.string.disk_error_msg));
		alertDialog.show();
	}

	/**
	 * Show dialog notifying that there's been a network error with a retry
	 * button
	 *
	 * First checks for connectivity before showing dialog
	 */
	public void showNoInternetDialog(final Runnable onRetryTask) {
		// When already connected the task runs at once and no dialog appears; otherwise the Cancel
		// button has no task and only dismisses.
		final Precondition precondition = new ConnectivityCheckFirst();
		final String message = getString(R.string.need_internet_connection);
		showRetryDialog(precondition, message, onRetryTask, R.string.cancel,
				null, false);
	}

	public void showNoInternetRetryDialog(final Runnable onRetryTask,
			int cancelButtonResId) {
		// Same check as showNoInternetDialog, but cancelling runs finishRunnable, so it ends the
		// activity with RESULT_CANCELED.
		final Precondition precondition = new ConnectivityCheckRetry();
		final String message = getString(R.string.need_internet_connection);
		showRetryDialog(precondition, message, onRetryTask, cancelButtonResId,
				finishRunnable, false);
	}

	/**
	 * Created once per DialogHelper; ends the activity with RESULT_CANCELED and serves as the
	 * cancel task of showNoInternetRetryDialog.
	 */
	public final Runnable finishRunnable = new FinishActivityRunnable();

	/**
	 * Show a dialog with a retry button. If forceConfirm is false and the
	 * precondition already holds, the task is run without showing a dialog.
	 */
	public void showRetryDialog(final Precondition precondition,
			final String message, final Runnable onRetryTask,
			int onCancelButtonResId, final Runnable onCancelTask,
			boolean forceConfirm) {
		// With forceConfirm false and the precondition holding, the task runs synchronously on the
		// caller's thread and nothing is shown.
		if (!forceConfirm && precondition.canProceed()) {
			onRetryTask.run();
			return;
		}
		final AlertDialog dialog = new AlertDialog.Builder(activity).create();
		dialog.setIcon(R.drawable.app_icon);
		setDefaultTitle(dialog);
		// Not cancelable: the dialog closes only through Retry or the cancel button, if there is
		// one.
		dialog.setCancelable(false);
		dialog.setMessage(message);
		// Retry calls showRetryDialog again with the same arguments but without forcing
		// confirmation, so the precondition is checked again on every press.
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.retry),
				new RetryClickListener(precondition, message, onRetryTask, onCancelButtonResId, onCancelTask, forceConfirm));
		// A negative id leaves out the cancel button; onCancelTask may be null, and cancel then
		// only dismisses.
		if (onCancelButtonResId >= 0)
			dialog.setButton(AlertDialog.BUTTON_NEGATIVE,
					getString(onCancelButtonResId), new RunnableClickListener(onCancelTask));
		dialog.show();
	}

	public void showConfirmMessageDialog(int resId, Runnable okTask,
			Runnable cancelTask) {
		final AlertDialog dialog = new AlertDialog.Builder(activity).create();
		dialog.setIcon(R.drawable.app_icon);
		setDefaultTitle(dialog);
		dialog.setCancelable(false);
		dialog.setMessage(getString(resId));
		// OK does not run okTask directly: it goes through showNoInternetRetryDialog, so okTask
		// runs only once the network is connected, and cancelling that retry dialog finishes the
		// activity.
		if (okTask != null)
			dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok),
					new RetryOnClickListener(okTask));
		// A button appears only for a non-null task; RunOnClickListener depends on this, since it
		// calls its runnable without a null check.
		if (cancelTask != null) {
			dialog.setButton(AlertDialog.BUTTON_NEGATIVE,
					getString(R.string.cancel), new RunOnClickListener(cancelTask));
		}
		dialog.show();
	}

	public void showMarketDialog(String codePackage, int onCancelButtonResId,
			Runnable onCancelTask, boolean forceConfirm, boolean finishAfter) {
		MarketManager mm = MarketManager.getInstance(activity);
		// On the Google market outside a Google Play region the store is not opened; the user gets
		// an explanation and a More button for the country list, and OK has no task, so that
		// dialog stays cancelable.
		if (mm.marketType == MarketType.GOOGLE
				&& !MarketManager.isGooglePlayRegion(activity)) {
			CharSequence message = getString(R.string.sim_card_msg);
			final Runnable showCountryListRunnable = new OpenCountryListUrlRunnable();
			showOkCancelDialogWithTitleRes(R.string.sim_card_title, message,
					R.string.more, R.string.ok, showCountryListRunnable, null);
		} else {
			// forceConfirm only goes to MarketManager; the connectivity check below is never
			// forced, so on a connected device the store opens with no dialog.
			Intent marketIntent = mm.getMarketIntentForPackage(codePackage,
					forceConfirm);
			// A null intent means nothing is shown and nothing is started.
			if (marketIntent != null) {
				final Precondition precondition = new ConnectivityCheck();
				final Runnable onRetryTask = new StartIntentRunnable(
						marketIntent, finishAfter);
				final String message = getString(R.string.need_internet_connection);
				showRetryDialog(precondition, message, onRetryTask,
						onCancelButtonResId, onCancelTask, false);
			}
		}
	}

	/**
	 * Creates alert dialog with icon, title, text, an optional positive button and a cancel button. Positive button
	 * opens the URL specified in string resource urlString.
	 *
	 * @param title     resource id of the title string
	 * @param text      the message text
	 * @param caption   resource id of positive button string
	 * @param urlString resource id of URL to open
	 * @return the dialog; it is not shown yet
	 */
	public Dialog createDialog(int title, String text, int caption,
			int urlString) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setIcon(R.drawable.app_icon);
		builder.setTitle(title);
		builder.setMessage(text);
		// The positive button appears only when urlString is a positive resource id; the neutral
		// Cancel has no listener and only dismisses.
		if (urlString > 0)
			builder.setPositiveButton(caption, new OpenUrlClickListener(urlString));
		builder.setNeutralButton(R.string.cancel, null);
		return builder.create();
	}

	public void showWelcomeDialog() {
		int welcomeMsgResId = R.string.welcome_msg_lite;
		// The lite message is shown unless AppUtils.isProBuild reports a pro build.
		if (AppUtils.isProBuild(activity)) {
			welcomeMsgResId = R.string.welcome_msg_pro;
		}
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
		alertBuilder.setIcon(R.drawable.app_icon);
		alertBuilder.setTitle(R.string.welcome);
		alertBuilder.setMessage(welcomeMsgResId);
		alertBuilder.setPositiveButton(R.string.ok, null);
		alertBuilder.show();
	}

	public void showWhatsNewDialog() {
		// The title fills the installed versionName into new_version_X; the body comes from
		// AppUtils.getMetaData under the key com.lannora.whatsnew.
		String title = getString(R.string.new_version_X,
				AppUtils.getOwnPackageInfo(activity).versionName);
		String message = AppUtils.getMetaData(activity,
				"com.lannora.whatsnew");
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
		alertBuilder.setIcon(R.drawable.app_icon);
		alertBuilder.setTitle(title);
		alertBuilder.setMessage(message);
		alertBuilder.setPositiveButton(R.string.ok, null);
		alertBuilder.show();
	}

	public void showCameraAppDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setIcon(R.drawable.ocr_app_icon);
		builder.setTitle(R.string.hanping_chinese_camera);
		// The message is rendered through formatText; the positive button reaches showMarketDialog
		// for the reader pro package.
		builder.setMessage(formatText(R.string.hanping_chinese_camera_msg));
		builder.setPositiveButton(R.string.market, new OpenProReaderClickListener());
		builder.setNeutralButton(R.string.cancel, null);
		builder.show();
	}

	public void showDefaultUpgradeDialog() {
		showUpgradeDialog(0, 0);
	}

	public void showUpgradeDialog(int titleResId, int messageResId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setIcon(R.drawable.app_icon);
		// Ids of 0 or below fall back to the default upgrade title and message;
		// showDefaultUpgradeDialog passes 0 for both.
		builder.setTitle(titleResId > 0 ? titleResId : R.string.upgrade_to_pro);
		builder.setMessage(formatText(messageResId > 0 ? messageResId
				: R.string.upgrade_to_pro_message));
		builder.setPositiveButton(R.string.market, new OpenProClickListener());
		builder.setNeutralButton(R.string.cancel, null);
		builder.show();
	}

	public void showIntentDialog(int titleResId, String message,
			int confirmButtonCaptionResId, int cancelButtonCaptionResId,
			Intent intent, int requestCode) {
		showIntentDialogWithTitle(getString(titleResId), message,
				confirmButtonCaptionResId, cancelButtonCaptionResId, intent,
				requestCode);
	}

	public void showIntentDialogWithTitle(String title, String message,
			int confirmButtonCaptionResId, int cancelButtonCaptionResId,
			Intent intent, int requestCode) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setIcon(R.drawable.app_icon);
		builder.setTitle(title);
		builder.setMessage(message);
		// The confirm button launches intent through IntentClickListener, for a result when
		// requestCode is above 0; a cancel id of 0 or below leaves out the neutral button.
		builder.setPositiveButton(confirmButtonCaptionResId,
				new IntentClickListener(intent, requestCode));
		if (cancelButtonCaptionResId > 0)
			builder.setNeutralButton(cancelButtonCaptionResId, null);
		builder.show();
	}

	private void setDefaultTitle(Dialog dialog) {
		dialog.setTitle(R.string.app_name_generic);
	}

	public CharSequence formatText(int resId) {
		// The width budget is three quarters of the display width, truncated to int: a
		// 1080-pixel-wide display gives 810, which is passed with the resource to
		// AppUtils.fromHtmlResource.
		int width = (int) (0.75 * activity.getWindowManager().getDefaultDisplay()
				.getWidth());
		return AppUtils.fromHtmlResource(resId, width, activity);
	}

	class FinishActivityRunnable implements Runnable {
		public void run() {
			activity.setResult(Activity.RESULT_CANCELED);
			activity.finish();
		}
	}

	/**
	 * Accepts a null runnable, which makes the button a plain dismiss; showRetryDialog's cancel
	 * button relies on this when it has no task.
	 */
	private class RunnableClickListener implements OnClickListener {
		private final Runnable runnable;

		RunnableClickListener(Runnable runnable) {
			this.runnable = runnable;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (runnable != null) {
				runnable.run();
			}
		}
	}

	/**
	 * Routes its task through showNoInternetRetryDialog with a Cancel caption, so the task waits
	 * for connectivity and cancelling there finishes the activity.
	 */
	class RetryOnClickListener implements DialogInterface.OnClickListener {
		private final Runnable runnable;

		RetryOnClickListener(Runnable runnable) {
			this.runnable = runnable;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			showNoInternetRetryDialog(runnable, R.string.cancel);
		}
	}

	class RunOnClickListener implements OnClickListener {
		private final Runnable runnable;

		RunOnClickListener(Runnable runnable) {
			this.runnable = runnable;
		}

		public void onClick(DialogInterface dialog, int which) {
			runnable.run();
		}
	}

	/**
	 * Opens the URL held in non_paid_app_countries_url with an ACTION_VIEW intent; it is the More
	 * action of the region message in showMarketDialog.
	 */
	class OpenCountryListUrlRunnable implements Runnable {
		public void run() {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(
					R.string.non_paid_app_countries_url)));
			activity.startActivity(i);
		}
	}

	private class OkClickListener implements DialogInterface.OnClickListener {
		private final Runnable runnable;

		OkClickListener(Runnable runnable) {
			this.runnable = runnable;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (runnable != null)
				runnable.run();
		}
	}

	/**
	 * Passes when AppUtils.isNetworkConnected reports a connection; ConnectivityCheckFirst and
	 * ConnectivityCheckRetry run the same test.
	 */
	class ConnectivityCheck implements Precondition {
		public boolean canProceed() {
			return AppUtils.isNetworkConnected(activity);
		}
	}

	/**
	 * Starts the stored intent, and only after that finishes the activity when finishAfter is set.
	 */
	class StartIntentRunnable implements Runnable {
		private final Intent intent;
		private final boolean finishAfter;

		StartIntentRunnable(Intent intent, boolean finishAfter) {
			this.intent = intent;
			this.finishAfter = finishAfter;
		}

		public void run() {
			activity.startActivity(intent);
			if (finishAfter)
				activity.finish();
		}
	}

	class OpenUrlClickListener implements DialogInterface.OnClickListener {
		/**
		 * Holds a string resource id, not a URL; it is resolved and parsed only when the button is
		 * clicked.
		 */
		private final int urlString;

		OpenUrlClickListener(int urlString) {
			this.urlString = urlString;
		}

		public void onClick(DialogInterface dialog, int which) {
			Intent i = new Intent(Intent.ACTION_VIEW,
					Uri.parse(getString(urlString)));
			activity.startActivity(i);
		}
	}

	/**
	 * Goes through showMarketDialog with a Cancel button, no cancel task, no forced confirmation,
	 * and the activity left open.
	 */
	class OpenProReaderClickListener
			implements OnClickListener {
		public void onClick(DialogInterface dialog, int which) {
			showMarketDialog("com.lannora.hanping.app.reader.pro",
					R.string.cancel, null, false, false);
		}
	}

	/**
	 * Same as OpenProReaderClickListener but for the pro app package.
	 */
	class OpenProClickListener
			implements OnClickListener {
		public void onClick(DialogInterface dialog, int which) {
			showMarketDialog("com.lannora.hanping.app.pro",
					R.string.cancel, null, false, false);
		}
	}

	class IntentClickListener implements OnClickListener {

		private final Intent intent;
		private final int requestCode;

		IntentClickListener(Intent intent, int requestCode) {
			this.intent = intent;
			this.requestCode = requestCode;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// A null intent makes the button a plain dismiss.
			if (intent == null)
				return;
			try {
				// A positive requestCode makes the launch report back to the activity's
				// onActivityResult; 0 or below starts it without a result.
				if (requestCode > 0)
					activity.startActivityForResult(intent, requestCode);
				else
					activity.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				// No app can handle the intent: it is logged with the intent's text and a toast is
				// shown, so the exception does not escape the click.
				ErrorReporter.logErrorWithDetails("dialogIntentError", e,
						Collections.singletonMap("intent", String.valueOf(intent)), activity);
				AppController.showGlobalToast(activity, R.string.could_not_complete_action);
			}
		}
	}

	private class ConfirmClickListener implements DialogInterface.OnClickListener {

		private final Runnable runnable;

		ConfirmClickListener(Runnable runnable) {
			this.runnable = runnable;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (runnable != null) {
				runnable.run();
			}
		}
	}

	private class CancelClickListener implements DialogInterface.OnClickListener {

		private final Runnable runnable;

		CancelClickListener(Runnable runnable) {
			this.runnable = runnable;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (runnable != null) {
				runnable.run();
			}
		}
	}

	private class DeleteBadDbClickListener implements OnClickListener {

		private final File file;

		DeleteBadDbClickListener(File file) {
			this.file = file;
		}

		public void onClick(DialogInterface dialog, int which) {
			// With a null file, as DictionaryInstallCallback passes for corruption during install,
			// nothing is rotated but the activity still finishes.
			if (file != null) {
				try {
					ErrorReporter.logEventNoContext("renameBadDbFile", Collections.singletonMap("dbFile", String.valueOf(file)));
					AppUtils.rotateBackup(file, true);
					// The toast naming the file comes only after rotateBackup succeeds; an
					// IOException skips it and is only logged.
					AppController.showGlobalToast(activity, R.string.deleted_file_X, file.getName());
				} catch (IOException e) {
					ErrorReporter.logErrorWithDetails("renameBadDictFileError", e, Collections.singletonMap("dbFile", String.valueOf(file)), activity);
				}
			}
			// Runs in every case, so the database error dialog always ends the activity.
			activity.finish();
		}
	}

	class ConnectivityCheckFirst implements Precondition {
		public boolean canProceed() {
			return AppUtils.isNetworkConnected(activity);
		}
	}

	class ConnectivityCheckRetry implements Precondition {
		public boolean canProceed() {
			return AppUtils.isNetworkConnected(activity);
		}
	}

	/**
	 * Keeps showRetryDialog's arguments so each Retry press can repeat the call.
	 */
	class RetryClickListener implements DialogInterface.OnClickListener {
		private final Precondition precondition;
		private final String message;
		private final Runnable onRetryTask;
		private final Runnable onCancelTask;
		private final int onCancelButtonResId;
		private final boolean forceConfirm;

		RetryClickListener(Precondition precondition, String message, Runnable onRetryTask, int onCancelButtonResId, Runnable onCancelTask, boolean forceConfirm) {
			this.precondition = precondition;
			this.message = message;
			this.onRetryTask = onRetryTask;
			this.onCancelButtonResId = onCancelButtonResId;
			this.onCancelTask = onCancelTask;
			this.forceConfirm = forceConfirm;
		}

		public void onClick(DialogInterface dialog, int which) {
			showRetryDialog(precondition, message, onRetryTask,
					onCancelButtonResId, onCancelTask, false);
		}
	}
}
