/*
 * Receives the result of AudioInstallManager's bindService call and keeps the manager's state and
 * service fields in step with the binding. On connect it takes the service from the ServiceBinder,
 * registers a download listener and installs the URL captured when the connection was made. On
 * disconnect it puts the manager back to IDLE with no service.
 */
package com.lannora.dictroid.subject.zh;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.lannora.dictroid.download.ServiceBinder;
import com.lannora.dictroid.download.UrlInstallService;
import com.lannora.dictroid.util.ErrorReporter;

import java.net.URL;

class AudioInstallConnection implements ServiceConnection {

    final AudioInstallManager manager;

    private final URL url;

    AudioInstallConnection(AudioInstallManager manager, URL url) {
        this.manager = manager;
        this.url = url;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Log.i(AudioInstallManager.TAG, "Disconnected from AudioInstallService");
        manager.state = ConnectionState.IDLE;
        manager.service = null;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        Log.i(AudioInstallManager.TAG, "Connected to AudioInstallService");
        manager.state = ConnectionState.CONNECTED;
        // The binder must be a ServiceBinder, or this cast throws ClassCastException.
        manager.service = (UrlInstallService) ((ServiceBinder) binder).getService();
        // A null service leaves state CONNECTED with no service, so the next onActivity prompts
        // again and startAudioInstall binds anew.
        if (manager.service == null) {
            ErrorReporter.logError("audioServiceNull", null, manager.context);
        } else {
            // The listener is set before install(url) so that it gets the download's events from
            // the start.
            manager.service.setListener(new AudioDownloadListener(this));
            manager.service.install(url);
        }
    }
}
