/*
 * Binding callback that starts the actual dictionary install once DictionaryInstallService
 * connects, passing along the descriptor and the name that requestInstall gave it. Disconnection
 * is ignored, so nothing happens if the service goes away.
 */
package com.lannora.dictroid.manager;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.lannora.dictroid.download.InstallStatus;
import com.lannora.dictroid.download.ServiceBinder;
import com.lannora.dictroid.ui.DictionaryInstallService;
import com.lannora.dictroid.ui.InstallParams;

class InstallServiceConnection implements ServiceConnection {

    private final InstallParams installDescriptor;

    private final String query;

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // This relies on the service returning a ServiceBinder whose getService is the
        // DictionaryInstallService instance.
        final DictionaryInstallService dis =
                (DictionaryInstallService) ((ServiceBinder) service)
                        .getService();
        // The second argument is always null here, and query may be null when the install comes
        // from PurchaseCallback.
        final boolean result =
                dis.startInstall(this.installDescriptor, null, query);
        // A refused start is only logged, and only when the service's state is an InstallStatus;
        // the user is not told.
        if (!result && dis.state instanceof InstallStatus) {
            Log.w(DictionaryManager.LOG_TAG, "Inactive status");
        }
    }

    InstallServiceConnection(InstallParams installDescriptor, String query) {
        this.installDescriptor = installDescriptor;
        this.query = query;
    }
}
