/*
 * Connects the install service to DictionaryInstallActivity: on connect it stores the service,
 * registers a DictionaryInstallCallback and starts the install flow; on disconnect it interrupts
 * the activity's polling thread.
 */
package com.lannora.dictroid.ui;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.lannora.dictroid.download.ServiceBinder;
import com.lannora.dictroid.util.ErrorReporter;

class DictionaryServiceConnection implements ServiceConnection {
	final DictionaryInstallActivity activity;

	DictionaryServiceConnection(DictionaryInstallActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		Log.i(DictionaryInstallActivity.TAG, "Service disconnected");
		if (activity.installThread != null) {
			synchronized (activity) {
				// Checked again under the activity's lock because InstallPollingRunnable clears
				// installThread under that same lock when it ends.
				if (activity.installThread != null)
					activity.installThread.interrupt();
			}
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		Log.i(DictionaryInstallActivity.TAG, "Service connected");
		activity.service = (DictionaryInstallService) ((ServiceBinder) service).getService();
		// A binder that yields no service leaves nothing to install with, so the error is logged
		// and the activity closes.
		if (activity.service == null) {
			ErrorReporter.logError("dictServiceNull", null, activity);
			activity.finish();
		} else {
			activity.service.setListener(new DictionaryInstallCallback(this));
			activity.startInstallFlow();
		}
	}
}
