/*
 * Android service that runs one install task at a time through waiting, downloading and
 * configuring. startInstall creates the task with a ServiceCallback, which moves the state forward
 * and starts configuration. The install ends in succeed, fail or markAborted; each sets a final
 * InstallStatus, calls the subclass's setState and posts a runnable that notifies the
 * InstallListener and stops the service. Wake and wifi locks are held from onCreate until
 * onDestroy, which aborts and disposes any task.
 */
package com.lannora.dictroid.download;

import android.app.Service;
import android.content.Intent;
import android.database.sqlite.SQLiteDiskIOException;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.ErrorReporter;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipException;

public abstract class DownloadService extends Service {

	public static final String TAG = DownloadService.class.getSimpleName();

	/**
	 * Holds an InstallPhase while an install runs and an InstallStatus otherwise; startInstall and
	 * abort decide by which enum it holds. It is also written from the callback and from
	 * ConfigureThread.
	 */
	public Object state = InstallStatus.DORMANT;

	InstallListener listener;

	InstallTask task;

	private PowerManager.WakeLock wakeLock;

	private WifiManager.WifiLock wifiLock;

	private Exception error;

	/**
	 * Both stay -1 until the callback's onStart supplies the content length and the entry
	 * estimate.
	 */
	public long totalBytes = -1;

	public int entryCount = -1;

	private final Binder binder = new ServiceBinder(this);

	/**
	 * Created with no Looper argument, so posted runnables run on the thread that constructed the
	 * service, which for a service is the main thread.
	 */
	final Handler handler = new Handler();

	/**
	 * callback through which the install task reports back to this service.
	 */
	protected final DownloadListener callback = new ServiceCallback(this);

	/**
	 * Refuses, returning false, while any phase is active. State becomes WAITING before execute,
	 * so an abort that arrives right away cancels the task.
	 */
	protected boolean startInstall(final InstallTaskFactory factory) {
		if (state instanceof InstallPhase) {
			return false;
		}
		task = factory.create(callback);
		state = InstallPhase.WAITING;
		task.execute();
		return true;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		synchronized (this) {
			final PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
			if (power != null && wakeLock == null) {
				wakeLock = power.newWakeLock(
						PowerManager.PARTIAL_WAKE_LOCK
								| PowerManager.ON_AFTER_RELEASE, TAG);
				Log.d(TAG, "acquiring wake lock");
				wakeLock.acquire();
			}
			final WifiManager wifi = (WifiManager) getSystemService(WIFI_SERVICE);
			if (wifi != null && wifiLock == null) {
				wifiLock = wifi.createWifiLock(TAG);
				// Not reference counted, so the single release in onDestroy frees it.
				wifiLock.setReferenceCounted(false);
				Log.d(TAG, "acquiring wifi lock");
				wifiLock.acquire();
			}
		}
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		try {
			if (task != null) {
				abort();
				task.dispose();
				state = InstallStatus.DORMANT;
				task = null;
			}
		} finally {
			// relinquish the wake and wifi locks
			synchronized (this) {
				if (wakeLock != null) {
					Log.d(TAG, "releasing wake lock");
					wakeLock.release();
					wakeLock = null;
				}
				if (wifiLock != null) {
					Log.d(TAG, "releasing wifi lock");
					wifiLock.release();
					wifiLock = null;
				}
			}
		}
		super.onDestroy();
	}

	public void setListener(final InstallListener listener) {
		this.listener = listener;
	}

	protected abstract void setState(InstallStatus newState);

	public Exception getError() {
		return error;
	}

	protected abstract InstallResult createResult();

	/**
	 * Network errors are only logged locally, disk IO and zip errors are logged with details, and
	 * anything else is logged and reported. The error is stored before createResult, so getError
	 * already returns it there.
	 */
	protected void fail(final Exception error) {
		final Map<String, String> eventParams = new LinkedHashMap<String, String>();
		eventParams.put("serviceCls", getClass().getName());
		final String event = "installError:" + this.getClass().getSimpleName();
		if (AppUtils.isNetworkException(error)) {
			Log.e(TAG, "Typical internet error: " + error.getMessage(), error);
		} else if (error instanceof SQLiteDiskIOException
				|| error instanceof ZipException) {
			ErrorReporter.logErrorWithDetails(event, error, eventParams, this);
		} else {
			ErrorReporter.logErrorAndReport(event, error, eventParams, this);
		}
		state = InstallStatus.FAILED;
		this.error = error;
		final InstallResult result = createResult();
		setState((InstallStatus) state);
		handler.post(new FailureRunnable(this, result, error));
	}

	protected void succeed() {
		final String event = "installFinish:"
				+ this.getClass().getSimpleName();
		ErrorReporter.logEvent(event, null);
		state = InstallStatus.SUCCEEDED;
		final InstallResult result = createResult();
		setState((InstallStatus) state);
		handler.post(new SuccessRunnable(this, result));
	}

	/**
	 * Does nothing unless a phase other than ABORTING is active. Waiting and downloading cancel
	 * the task, and configuring aborts configure. The final ABORTED state arrives later, through
	 * the callback's onCancel or a false from configure.
	 */
	public void abort() {
		if ((!(state instanceof InstallPhase))
				|| InstallPhase.ABORTING.equals(state)) {
			Log.i(TAG, "Ignoring abortRequest because already requested");
		} else {
			Log.i(TAG, "aborting...");
			final Object oldState = state;
			state = InstallPhase.ABORTING;
			if (oldState == InstallPhase.WAITING
					|| oldState == InstallPhase.DOWNLOADING) {
				task.cancel();
			} else if (oldState == InstallPhase.CONFIGURING) {
				task.abortConfigure();
			}
		}
	}

	protected void markAborted() {
		state = InstallStatus.ABORTED;
		final InstallResult result = createResult();
		setState((InstallStatus) state);
		handler.post(new AbortedRunnable(this, result));
	}

	/**
	 * Null unless downloading or configuring, for example while waiting, aborting or finished.
	 */
	public DownloadProgress getProgress() {
		return state == InstallPhase.DOWNLOADING ? task.getDownloadProgress()
				: state == InstallPhase.CONFIGURING ? task
						.getConfigureProgress() : null;
	}
}
