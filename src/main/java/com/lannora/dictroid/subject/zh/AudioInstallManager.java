/*
 * Drives installation of the Chinese audio pack from an activity callback. onActivity either shows
 * a download prompt or toasts the progress of the bound service. Confirming the prompt runs
 * InstallConfirmRunnable and then FetchAudioDetailsRunnable, which calls startAudioInstall with a
 * catalog URL. startAudioInstall starts and binds the install service, and the
 * AudioInstallConnection it creates later writes the shared state and service fields and starts
 * the install. Once a service is bound, later calls go straight to service.install, and finalize
 * unbinds.
 */
package com.lannora.dictroid.subject.zh;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.util.Log;

import com.lannora.dictroid.audio.PinyinUtils;
import com.lannora.dictroid.download.DownloadProgress;
import com.lannora.dictroid.download.InstallPhase;
import com.lannora.dictroid.download.InstallStatus;
import com.lannora.dictroid.download.UrlInstallService;
import com.lannora.dictroid.framework.ActivityCallback;
import com.lannora.dictroid.framework.AppController;
import com.lannora.dictroid.ui.DialogHelper;
import com.lannora.dictroid.util.ErrorReporter;
import com.lannora.hanping.app.R;

import java.net.URL;

/**
 * Manages the audio installation state, usually displaying installation
 * information.
 */
public class AudioInstallManager implements ActivityCallback {

    static final String TAG = AudioInstallManager.class.getSimpleName();

    /**
     * Set to CONNECTING or IDLE by startAudioInstall, to CONNECTED or IDLE by
     * AudioInstallConnection, and back to IDLE by unbindInstallService.
     */
    ConnectionState state = ConnectionState.IDLE;

    final ChineseSubject host;

    final AppController featureFlags;

    final Context context;

    /**
     * The bound install service
     */
    UrlInstallService service;

    /**
     * Kept so unbindInstallService can pass the same connection object to unbindService.
     */
    private ServiceConnection connection;

    public AudioInstallManager(ChineseSubject host) {
        this.host = host;
        this.featureFlags = host.getSession().getAppConfig();
        this.context = host.getContext();
    }

    /**
     * Applies only while PinyinUtils.hasAudio() is true.
     */
    @Override
    public boolean shouldApply() {
        return PinyinUtils.hasAudio();
    }

    /**
     * Shows the current audio installation progress, or offers to start
     * downloading it if it is not already being downloaded.
     */
    @Override
    public synchronized void onActivity(Activity activity) {
        // A CONNECTED state with a null service, as left when the binder yields no service, also
        // prompts instead of reading progress from a null service.
        if (state == ConnectionState.IDLE || service == null) {
            promptForDownload(activity);
        } else {
            // showInstallProgress tests this value against both InstallStatus and InstallPhase
            // constants, so it is passed as a plain Object.
            showInstallProgress(service.state, activity);
        }
    }

    /**
     * Starts the audio installation process
     *
     * @param url
     */
    void startAudioInstall(URL url) {
        // With no bound service a start and bind are needed; with one, the URL goes straight to
        // the existing service.
        if (service == null) {
            if (state == ConnectionState.CONNECTED) {
                Log.w(TAG,
                        "service instance field is null, but connectionState is CONNECTED");
            }
            final Class<?> serviceClass = getInstallServiceClass();
            if (serviceClass == null) {
                Log.w(TAG, "AudioInstallService class unavailable");
                // Non-pro builds get no service class, so nothing is started and the state stays
                // as it was.
                return;
            }
            final Intent intent = new Intent(context, serviceClass);
            Log.i(TAG, "Attempting to start AudioInstallService");
            final ComponentName componentName = context.startService(intent);
            if (componentName != null) {
                Log.w(TAG, "AudioInstallService already started");
            }
            // The URL travels inside the connection and is installed only once onServiceConnected
            // runs.
            connection = createServiceConnection(url);
            Log.i(TAG, "Binding to AudioInstallService");
            // Flags 0 leave out BIND_AUTO_CREATE, so the binding relies on the service already
            // started by startService above.
            boolean couldBind = context.bindService(intent, connection, 0);
            if (couldBind) {
                state = ConnectionState.CONNECTING;
            } else {
                state = ConnectionState.IDLE;
            }
        } else {
            service.install(url);
        }
    }

    /**
     * Toasts a message for the service's progress value. SUCCEEDED and FAILED also reopen the
     * download prompt so the user can download again, while other InstallStatus values return with
     * no toast. Any other value is treated as an InstallPhase and reads service.getProgress(), so
     * it needs a non-null service, which onActivity guarantees before calling.
     */
    private void showInstallProgress(Object progress, Activity activity) {
        final String message;
        if (progress instanceof InstallStatus) {
            if (progress == InstallStatus.SUCCEEDED) {
                ErrorReporter.logEventNoContext(
                        "installAudioButAudioComplete", null);
                message = context.getString(R.string.downloaded_audio);
            } else if (progress == InstallStatus.FAILED) {
                final String detailError;
                // With no service the message is formatted with a null detail.
                if (service == null) {
                    detailError = null;
                } else {
                    final Exception e = service.getError();
                    detailError = e == null ? null : e.getMessage();
                }
                message = context.getString(R.string.unable_to_download_audio_X,
                        detailError);
            } else {
                return;
            }
            promptForDownload(activity);
        } else {
            if (progress == InstallPhase.CONFIGURING) {
                message = context.getString(R.string.please_wait);
            } else {
                final DownloadProgress dt = service.getProgress();
                final String percentString;
                // WAITING shows 0 before any progress exists, a missing progress object shows ?,
                // and otherwise the percent is shown, e.g. percent() of 42 gives 42.
                if (progress == InstallPhase.WAITING) {
                    percentString = "0";
                } else if (dt == null) {
                    percentString = "?";
                } else {
                    percentString = String.valueOf(dt.percent());
                }
                message = context.getString(R.string.downloading_audio,
                        percentString);
            }
        }
        featureFlags.showToast(message);
    }

    /**
     * Confirming the dialog runs InstallConfirmRunnable with this same DialogHelper, which later
     * shows the network and error dialogs; cancel has no action.
     */
    private void promptForDownload(Activity activity) {
        final DialogHelper dp = new DialogHelper(activity);
        final String message = context
                .getString(R.string.fetch_audio_Xmb, "7.7");
        dp.showOkCancelDialog(message, R.string.download, R.string.cancel,
                new InstallConfirmRunnable(this, dp), null);
    }

    private ServiceConnection createServiceConnection(URL url) {
        return new AudioInstallConnection(this, url);
    }

    /**
     * Only pro builds load the service class, by its name. A lookup failure is reported and yields
     * null, as does a non-pro build, and startAudioInstall then stops.
     */
    private Class<?> getInstallServiceClass() {
        final Class<?> c;
        if (featureFlags.isPro()) {
            Class<?> serviceClass = null;
            try {
                serviceClass = Class
                        .forName("com.lannora.dictroid.subject.zh.f");
            } catch (final Exception e) {
                ErrorReporter.logErrorWithDetails(
                        "browseActivityClassNotFound", e, null, context);
            }
            c = serviceClass;
        } else {
            c = null;
        }
        return c;
    }

    /**
     * Unbinding here happens only when the manager is garbage-collected, and only if the
     * connection is CONNECTED at that moment.
     */
    @Override
    public void finalize() {
        unbindInstallService();
    }

    private void unbindInstallService() {
        // Unbinding is skipped while CONNECTING or IDLE; any error from unbindService is reported,
        // and state becomes IDLE either way.
        if (state == ConnectionState.CONNECTED && connection != null) {
            Log.i(TAG, "unbindAudioInstallService");
            try {
                context.unbindService(connection);
            } catch (Throwable e) {
                ErrorReporter.logError("unbindAudioInstallServiceError", e,
                        context);
            }
            state = ConnectionState.IDLE;
        }
    }

    /**
     * Used only when the catalog has no entry for getFallbackUri's URI.
     */
    final Uri getPrimaryUri() {
        return PinyinUtils.rootUri;
    }

    /**
     * FetchAudioDetailsRunnable looks up the catalog with this URI first.
     */
    final Uri getFallbackUri() {
        return PinyinUtils.baseUri;
    }
}
