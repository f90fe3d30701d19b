/*
 * Installs dictionaries on top of DownloadService and mirrors each install in the status-bar
 * notification with id 1. startInstall builds the Intent to open on completion and asks the
 * superclass to start with an InstallerFactory. Only when that is accepted does it record the
 * parameters, completion intent and notifyId, and post an ongoing notification. setState receives
 * a final InstallStatus, clears the parameters, and either removes the notification on abort or
 * turns it into a dismissable result. resolveDescriptor is static and turns a dictionary Uri into
 * InstallParams through the app catalog.
 */
package com.lannora.dictroid.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.lannora.dictroid.billing.BillingManager;
import com.lannora.dictroid.download.DownloadService;
import com.lannora.dictroid.download.InstallResult;
import com.lannora.dictroid.download.InstallStatus;
import com.lannora.dictroid.framework.AppController;
import com.lannora.dictroid.framework.AppInfo;
import com.lannora.dictroid.manager.BuiltInDict;
import com.lannora.dictroid.manager.DictUtils;
import com.lannora.dictroid.util.AppCat;
import com.lannora.dictroid.util.AppCatEntry;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.SubjectUriBuilder;
import com.lannora.hanping.app.R;

import java.io.File;

public class DictionaryInstallService extends DownloadService {
			
	private AppController appCat;
		
	/**
	 * Intent launched when the completion notification is touched.
	 */
	private Intent completionIntent;
	
	/**
	 * Id passed on after a successful installation; may be <code>null</code>.
	 */
	private String notifyId;
	
	/**
	 * Set on {@link #startInstall(InstallParams, String, String)} and
	 * reset to <code>null</code> on {@link #setState(InstallStatus)}.
	 */
	private InstallParams descriptor;

	private Notification notification;
	
	@Override
	protected InstallResult createResult() {
		// The result is the current parameters, so it is null once setState has cleared them.
		return getDescriptor();
	}
	
    /** Called when the service is first created. */
    @Override
    public void onCreate() {
    	super.onCreate();

    	appCat = AppController.getInstanceWithListener(this);
    	
    	AppUtils.waitForDebuggerIfDebuggable(this);
    }

	@Override
	public void onDestroy() {
		AppController.resetAnalytics(this);
		
		// The flags are compared for equality with the value startInstall sets. A notification
		// still marked ongoing is re-posted as auto-cancel so the user can dismiss it.
		if (notification != null && notification.flags == Notification.FLAG_ONGOING_EVENT) {
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			String ns = Context.NOTIFICATION_SERVICE;
			NotificationManager notificationManager = (NotificationManager) getSystemService(ns);
			notificationManager.notify(1, notification);
		}
		super.onDestroy();
	}
				
	public boolean startInstall(InstallParams descriptor, String completionUri, String notifyId) {
		final Intent completionIntent;
		Intent viewIntent = new Intent(Intent.ACTION_VIEW);
		
		// Without a completion Uri, touching the finished notification opens a search for the
		// empty query. CLEAR_TOP reuses an existing activity instance in the task.
		viewIntent.setData(Uri.parse(completionUri == null
				? SubjectUriBuilder.getSearchUri("", this).toString() : completionUri));
		viewIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		completionIntent = viewIntent;
			
		// State is recorded only after the superclass accepts, so a refused request leaves the
		// running install's parameters and notification untouched.
		boolean result = super.startInstall(new InstallerFactory(this, descriptor));
		if (result) {
			this.descriptor = descriptor;
			this.completionIntent = completionIntent;
			this.notifyId = notifyId;
			
			// Dictionaries that are not built in give null, and the ticker then shows an empty
			// name.
			BuiltInDict dict = BuiltInDict.fromUri(descriptor.dictUri);
			
			int notificationIconId = android.R.drawable.stat_sys_download;
			String tickerText = getString(R.string.installing_dictionary_X, dict == null ? "" : dict.getDisplayName());
			long when = System.currentTimeMillis();
			String expandedMessage = tickerText;
	        String appName = AppInfo.getAppName(appCat.appContext);
	        
	        Intent intent = new Intent(this, DictionaryInstallActivity.class);
	        intent.putExtra("completionUri", intent.getDataString());
	        // Touching the ongoing notification reopens the install activity, which attaches to
	        // the running install through startInstallFlow.
	        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);

			notification = new Notification(notificationIconId, tickerText, when);
	        notification.setLatestEventInfo(this, appName, expandedMessage, contentIntent);
			// Assigning replaces all flags, which is what lets onDestroy and setState detect the
			// ongoing state by equality.
			notification.flags = Notification.FLAG_ONGOING_EVENT;  

			String ns = Context.NOTIFICATION_SERVICE;
			NotificationManager notificationManager = (NotificationManager) getSystemService(ns);
			notificationManager.notify(1, notification);  
		}
		return result;
	}
			
	@Override
	protected void setState(InstallStatus state) {
		BuiltInDict dict = null;
		
		if (descriptor != null) {
			// The dictionary is looked up before the parameters are cleared, because getDescriptor
			// returns null afterwards.
			dict = BuiltInDict.fromUri(descriptor.dictUri);
			descriptor = null;
		}
				
		if (notification != null) {
			String ns = Context.NOTIFICATION_SERVICE;
			NotificationManager notificationManager = (NotificationManager) getSystemService(ns);
			
			// An aborted install leaves no notification behind, and dropping the reference keeps
			// onDestroy from posting it again.
			if (state == InstallStatus.ABORTED) {
				notificationManager.cancel(1);
				notification = null;
			}
			else {
				final String tickerText;
				
				if (state == InstallStatus.FAILED) {
					// On failure the ticker shows the superclass's error message.
					tickerText = getString(R.string.error_X, getError().getMessage());
				}
				else {
					tickerText = getString(R.string.installed_dictionary_X, dict == null ? "" : dict.getDisplayName());
					// The billing stand-in supports no such feature and throws, which must not turn
					// the finished install into a failure.
					if (notifyId != null)
						try {
							BillingManager.unsupportedFeature(notifyId, this);
						} catch (UnsupportedOperationException e) {
							Log.i(TAG, "notifyId " + notifyId + ": " + e.getMessage());
						}
					// Both of these dictionaries get a toast asking the user to restart.
					if (dict == BuiltInDict.ABCCE || dict == BuiltInDict.ABCEC)
						appCat.showToastRes(R.string.please_restart_hanping, 1);
				}
				
		        // The notification points to the completion intent recorded by the last accepted
		        // startInstall.
		        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, completionIntent, 0);
				notification.tickerText = tickerText;
		        notification.icon = android.R.drawable.stat_sys_download_done;
				notification.flags = Notification.FLAG_AUTO_CANCEL;
				notification.when = System.currentTimeMillis();
		        notification.setLatestEventInfo(this, AppInfo.getAppName(appCat.appContext), tickerText, contentIntent);
				notificationManager.notify(1, notification);					
			}
		}
    }
	
	/**
	 * Returns descriptor or <code>null</code> if no install in progress.
	 * 
	 * @return descriptor or <code>null</code> if no install in progress
	 */
	public InstallParams getDescriptor() {
		return descriptor;
	}
    	
    /**
     * Throws IllegalStateException when the catalog cannot be loaded or has no matching entry. A
     * Uri without a parsable language falls back to Chinese and its default dictionary entry.
     * Otherwise the entry is looked up by language and Uri, and files go to that language's
     * dictionaries directory.
     */
    public static InstallParams resolveDescriptor(Uri dictUri, AppController appCat) {
		final AppCat appCatObj = appCat.getCatalog(true);
		if (appCatObj == null) throw new IllegalStateException("Unable to get appcat");
		
		Language language = DictUtils.parseLanguage(dictUri);

		AppCatEntry entry;
    	
    	if (language == null) {
    		language = Language.ZH;
    		entry = appCatObj.getDictEntry(language);
    	}
    	else
    		entry = appCatObj.getEntry(language, dictUri);

		if (entry == null)
    		throw new IllegalStateException("dictAppDataFile unavailable. dictUri: " + dictUri);
		
		Log.i(TAG, "InstallDescriptor created from Activity intent");
		InstallParams result = createDescriptor(entry, AppUtils.getDictsDir(language));
		
		return result;
    }
    
    /**
     * Creates an {@link InstallParams} from an app catalog entry.
     * 
     * @param dictAppDataFile the catalog entry describing the dictionary to install
     * @param outputDir the directory to install into
     */
    private static InstallParams createDescriptor(AppCatEntry dictAppDataFile, File outputDir) {
    	// Copies the subject, Uri, download URLs and full length from the entry. The full length
    	// is what the activity compares against free space.
    	return new InstallParams(dictAppDataFile.subject, dictAppDataFile.uri, dictAppDataFile.getUrls(), 
    			dictAppDataFile.fullLength, outputDir);
    }

}
