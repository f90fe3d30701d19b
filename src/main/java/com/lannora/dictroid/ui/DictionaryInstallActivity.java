/*
 * Runs a dictionary install from the UI on top of DictionaryInstallService. onCreate starts and
 * binds the service, and startInstallFlow, which needs the service field set, picks a path from
 * the service's state. An InstallStatus means nothing is running, so startInstall checks the
 * catalog, the install parameters and free space, then asks for confirmation. An InstallPhase
 * means an install is under way, so only a progress dialog is shown. pollProgress reads the
 * service's phase and byte count, sleeps a second and posts dialog updates to the main thread
 * through the handler. onInstallResult turns a final status into an activity result, a listener
 * callback, and either finish or an error dialog.
 */
package com.lannora.dictroid.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Button;

import com.lannora.dictroid.download.DownloadService;
import com.lannora.dictroid.download.InstallPhase;
import com.lannora.dictroid.download.InstallStatus;
import com.lannora.dictroid.framework.AppController;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.ErrorReporter;
import com.lannora.dictroid.util.StringUtils;
import com.lannora.hanping.app.R;

import java.net.UnknownHostException;
import java.util.zip.ZipException;

public class DictionaryInstallActivity extends Activity {
	
	static final String TAG = DictionaryInstallActivity.class.getSimpleName();
						
	/**
	 * Bound install service. It is null until set, and every method that reads it checks for null
	 * first, except startInstall(InstallParams).
	 */
	DictionaryInstallService service;
	
	/**
	 * Built on the thread that constructs the activity, so runnables that pollProgress posts from
	 * the polling thread run where views may be touched.
	 */
	private final Handler handler = new Handler();
	
	private final ServiceConnection serviceConnection = new DictionaryServiceConnection(this);
		
	private AppController appCat;
	
	ProgressDialog progressDialog;
	
	/**
	 * Polling thread. showProgressDialog starts it at most once and onDestroy interrupts it, both
	 * under this activity's monitor.
	 */
	Thread installThread;
	
	DialogHelper prompter;
	
	/**
	 * The listener comes from a weak-reference extra, so it may be null, and every use checks it
	 * first.
	 */
	InstallListener callback;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		appCat = AppController.getInstanceWithListener(this);

		prompter = new DialogHelper(this);
								
		Intent intent = getIntent();
		
		// An intent is required because the install parameters and options are read from its
		// extras.
		if (intent == null)
			throw new IllegalStateException("No data specified");
		
		callback = (InstallListener)
				AppController.getWeakRefExtra(intent, "callback");
				
		// The mask equals the flags, so only these two bits change: the screen stays on through a
		// long download, and whatever is behind the activity is blurred.
		getWindow().setFlags(
			WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
			WindowManager.LayoutParams.FLAG_BLUR_BEHIND, 
			WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | 
			WindowManager.LayoutParams.FLAG_BLUR_BEHIND		
		);
		
		if (service == null) {
			Intent dictInstallIntent = new Intent(this, DictionaryInstallService.class);
			
			// Starting the service before binding keeps it running after this activity unbinds.
			// Bind flags of 0 do not create the service on their own.
			startService(dictInstallIntent);
			Log.i(TAG, "bindService");
			// If binding fails, nothing can drive the install. The failure is reported, the result
			// is cancelled, the listener gets an ERROR, and the activity closes.
			if (!bindService(dictInstallIntent, serviceConnection, 0)) {
				ErrorReporter.logErrorWithDetails("dictInstallServiceBindFailure", null, null, this);
				setResult(RESULT_CANCELED);
				if (callback != null)
					callback.onDictionaryError(InstallError.ERROR, new IllegalStateException("Unable to bind DictionaryInstallService"));
				finish();				
			}
		}
		else
			startInstallFlow();
	}
	
	final void startInstallFlow() {
	    if (service == null)
	    	throw new NullPointerException("mService is null"); 
	    	
	    // A finished InstallStatus means the service is idle and a new install may begin. Any
	    // other state is an active InstallPhase, so the activity only attaches to it.
	    if (service.state instanceof InstallStatus)
	    	startInstall(appCat);
	    else
	    	showProgressDialog();	    
	}
	
	private void startInstall(AppController appCat) {
    	// Without the catalog the download location and URLs cannot be resolved, so the activity
    	// gives up before parsing any parameters.
    	if (appCat.getCatalog(true) == null) {
    		Log.i(TAG, "Cannot get appcat so cannot find out download location");
    		ErrorReporter.logErrorWithDetails("appCatUnavailable", null, null, this);
    		setResult(RESULT_CANCELED);
    		if (callback != null)
    			callback.onDictionaryError(InstallError.ERROR, new IllegalStateException("AppCat unavailable"));
			finish();
			return;    		
    	}
    	
    	final InstallParams descriptor;
		try {
			// Throws when the catalog or its entry for the requested dictionary is missing. Any
			// exception leads to the error dialog instead of a crash.
			descriptor = parseDescriptor(getIntent());					
		}
		catch (Exception e) {
			ErrorReporter.logErrorWithDetails("createInstallDescriptorError", e, null, this);
			setResult(RESULT_CANCELED);
			showErrorDialog(getString(R.string.error_fetching_remote_dict_details));
			return;
		}

		// The expected length from the catalog entry is checked against free space before anything
		// is downloaded.
		if (!AppUtils.hasEnoughSpaceFor(descriptor.expectedLength)) {
			ErrorReporter.logEventWithContext("insufficientDiskSpace", null, this);
    		setResult(RESULT_CANCELED);
    		showErrorDialog(getString(R.string.insufficient_space_on_sd_card));
        	return;
		}
		
		// The prompt defaults to on. Both dialogs receive a runnable that carries the resolved
		// parameters into the next step.
		boolean showPrompt = getIntent().getBooleanExtra("showPrompt", true);
		if (showPrompt)
			prompter.showConfirmMessageDialog(R.string.install_dictionary, 
					new ShowInstallResultRunnable(this, descriptor),
					new InstallCancelRunnable(this));
		else
			prompter.showNoInternetRetryDialog(new ShowInstallResultTask(this, descriptor),
					R.string.cancel);		
    }
	
	/**
	 * Hands the parameters to the service. If the service refuses and already reports a final
	 * status, that status is shown at once. If it accepts, polling and the progress dialog begin.
	 */
	void startInstall(InstallParams descriptor) {
		Log.i(TAG, "Requesting dict installation...");
		
		// Either extra may be absent. The service falls back to a search Uri when completionUri is
		// null.
		String completionUri = getIntent().getStringExtra("completionUri");
		
		String notifyId = getIntent().getStringExtra("notifyId");
		
		if (!service.startInstall(descriptor, completionUri, notifyId)) {
			Object initialState = service.state;
			if (initialState instanceof InstallStatus)
				onInstallResult((InstallStatus)initialState, descriptor);
		}
		else
			showProgressDialog();
	}
		
	@Override
	public void onDestroy() {
		// Checked again inside the monitor so the thread cannot be replaced between the test and
		// the interrupt.
		if (installThread != null)
			synchronized(this) {
				if (installThread != null)
					installThread.interrupt();
			}
		if (service != null) {
			try {
				Log.i(TAG, "unbindService");
				// Failures are only logged, so super.onDestroy still runs.
				unbindService(serviceConnection);
			} catch (Exception e) {
				ErrorReporter.logError("unbindError", e, this);
			}
		}
		AppController.resetAnalytics(this);
		
		super.onDestroy();
	}

	@Override
	public void finish() {
		// Dismissing before finishing keeps the dialog from outliving its window.
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
			
		super.finish();
	}

	private void showProgressDialog() {
		// Only the first call starts the polling thread. Later calls just rebuild the dialog.
		if (installThread == null)
			synchronized(this) {
				installThread = new Thread(new InstallPollingRunnable(this));
				installThread.start();				
			}
		
		// Replaces any dialog still on screen so that only one progress dialog is attached.
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
		
		progressDialog = new ProgressDialog(this, R.style.Theme_ProgressDialog);
		progressDialog.setIcon(R.drawable.app_icon);
		setDialogTitle(progressDialog);
		
		progressDialog.setMessage(this.getResources().getString(R.string.please_wait));
		// Back cannot dismiss the dialog; only the Cancel button can.
		progressDialog.setCancelable(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setButton(Dialog.BUTTON_NEGATIVE, this.getResources().getString(R.string.cancel), 
				new CancelButtonClickListener(this));
			
		progressDialog.setOnDismissListener(new InstallDismissListener(this));
		progressDialog.show();
		
		// The button exists only after show(). Setting a listener directly on it replaces the
		// dialog's own handler, which would otherwise dismiss the dialog on Cancel.
		Button button = progressDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
		if (button == null)
			ErrorReporter.logErrorAndReport("cancelButtonNull", null, null, this);
		else
			button.setOnClickListener(new InstallCancelButtonListener(this, button));
	}
	
	/**
	 * Returns false only after a full one-second sleep following a posted update. It returns true
	 * when no service is bound, when the state is already a final InstallStatus, or when the sleep
	 * is interrupted.
	 */
	final boolean pollProgress() {			
		boolean timeToPoll = true;
		
		DownloadService service = this.service;
		
		if (service != null) {
			final Object state = service.state;
					
			if (!(state instanceof InstallStatus)) {
				final InstallPhase activeType = (InstallPhase)state;

				final long size = service.totalBytes;
				
				final String message;
				boolean includeProgress;
				if (activeType == InstallPhase.WAITING) {
					message = this.getResources().getString(R.string.please_wait);
					includeProgress = true;
				}
				else if (activeType == InstallPhase.DOWNLOADING) {
					if (size < 0) {
						message = this.getResources().getString(R.string.downloading_data_unknown_size);
						includeProgress = true;
					}
					else {
						// The size in MiB is cut to four characters, with a trailing dot dropped.
						// For example, 12,345,678 bytes gives 11.77… and shows "11.7", while
						// 123,456,789 bytes gives 117.73…, cuts to "117." and shows "117".
						String fileSizeMegs = String.valueOf(1.0 * size / 1024 / 1024);
						if (fileSizeMegs.length() > 4) {
							fileSizeMegs = fileSizeMegs.substring(0, 4);
							if (fileSizeMegs.endsWith("."))
								fileSizeMegs = fileSizeMegs.substring(0, 3);
						}
						message = this.getResources().getString(R.string.downloading_data, fileSizeMegs);
						includeProgress = true;
					}					
				}
				else if (activeType == InstallPhase.CONFIGURING) {
					message = this.getResources().getString(R.string.preparing_dictionary);
					includeProgress = false;
				}
				else if (activeType == InstallPhase.ABORTING) {
					message = this.getResources().getString(R.string.canceling);
					includeProgress = true;
				}
				else
					throw new IllegalStateException("Unknown activeType: " + activeType);
												
				// Views are updated on the main thread. This polling code only computes the
				// message and phase.
				handler.post(new ProgressUpdater(this, message, service, includeProgress, activeType));
								
				try {
					// The sleep sets the poll rate at one update per second. An interrupt from
					// onDestroy ends it early.
					Thread.sleep(1000);
					timeToPoll = false;
				} catch (InterruptedException e) {
					Log.i(TAG, "interrupted");
				}
			}												
		}
		return timeToPoll;
	}	
		
	final void cancelInstall() {
		DownloadService service = this.service;
		// Aborting goes through the service, and the dialog then shows the ABORTING phase until a
		// final status arrives.
		if (service != null)
			service.abort();
	}
	
	final void onInstallResult(InstallStatus result, InstallParams descriptor) {
		Log.i(TAG, "Returning: " + result.name());
		
		// ABORTED reports USER_CANCELLED, and SUCCEEDED returns the installed dictionary Uri. Only
		// FAILED keeps the activity open, so its error can be shown.
		if (result == InstallStatus.ABORTED) {
			setResult(RESULT_CANCELED);
			if (callback != null)
				callback.onDictionaryError(InstallError.USER_CANCELLED, null);
			finish();
		}
		else if (result == InstallStatus.SUCCEEDED) {
			setResult(RESULT_OK);
			
			if (callback != null)
				callback.onDictionaryUri(descriptor.dictUri);

			// An IllegalArgumentException from finish after success is only logged, since the
			// install itself already succeeded.
			try {
				finish();				
			} catch (IllegalArgumentException e) {
				ErrorReporter.logErrorWithDetails("dictInstallSuccessFinishError", e, null, service);
			}
		}
		else if (result == InstallStatus.FAILED) {
			Exception e = (service == null ? null : service.getError());
			
			if (progressDialog != null)
				progressDialog.dismiss();
			
			final String message;
			
			// Unknown hosts and zip errors get dedicated messages. Any other error, or none, shows
			// its message text, which may be null.
			if (e instanceof UnknownHostException)
				message = getString(R.string.server_not_found);
			else if (e instanceof ZipException)
				message = getString(R.string.unable_to_download_dictionary);
			else
				message = getString(R.string.error_X,  (e == null ? null : e.getMessage()));
			
			prompter.showMessageDialog(message, new CancelInstallRunnable(this),
					false);					
		}
	}
	
	private InstallParams parseDescriptor(Intent installIntent) {		
		if (installIntent == null)
			throw new NullPointerException("Passed null intent");
		
		String dictUriString = installIntent.getStringExtra("dictUri");
		// A blank or missing extra becomes a null Uri, which resolveDescriptor treats as the
		// default Chinese dictionary.
		Uri uri = (StringUtils.isBlank(dictUriString) ? null : Uri.parse(dictUriString));
		
		return DictionaryInstallService.resolveDescriptor(uri, appCat);
	}
    
    private void setDialogTitle(Dialog dialog) {
    	dialog.setTitle(R.string.app_name_generic);
    }
    
    private void showErrorDialog(final String message) {
    	AlertDialog alertDialog = new AlertDialog.Builder(this).create();
    	alertDialog.setIcon(R.drawable.app_icon);
    	setDialogTitle(alertDialog);
    	alertDialog.setMessage(message);
    	// The dialog is not cancelable, so it can only be closed with its single Finish button.
    	alertDialog.setCancelable(false);
    	alertDialog.setButton(Dialog.BUTTON_POSITIVE, this.getResources().getString(R.string.finish), new InstallErrorClickListener(this, message));
    	alertDialog.show();    	
    }
}
