/*
 * Runs the audio pack install as a service. install takes the file name from the URL path. When
 * the name matches the audio pack pattern, the pack unpacks into a per-voice directory with a
 * VoiceFileHandler; other names go to the external audio package directory with no entry handler.
 * The download itself is passed through AudioDownloadTaskFactory to
 * UrlInstallService.startInstall, and each state change posts a completion notification.
 */
package com.lannora.dictroid.subject.zh;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lannora.dictroid.audio.PinyinUtils;
import com.lannora.dictroid.download.EntryCallback;
import com.lannora.dictroid.download.InstallResult;
import com.lannora.dictroid.download.InstallStatus;
import com.lannora.dictroid.download.InstallTaskFactory;
import com.lannora.dictroid.download.UrlInstallService;
import com.lannora.dictroid.framework.AppController;
import com.lannora.dictroid.framework.AppInfo;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.SubjectUriBuilder;
import com.lannora.hanping.app.R;

import java.io.File;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Service that downloads and unpacks the Chinese audio packs.
 */
public class f extends UrlInstallService {

    /**
     * Set in onCreate and used by setState for the app context.
     */
    private AppController appController;

    @Override
    public void onCreate() {
        super.onCreate();
        appController = AppController.getInstanceWithListener(this);
        AppUtils.waitForDebuggerIfDebuggable(this);
    }

    @Override
    public void onDestroy() {
        AppController.resetAnalytics(this);
        super.onDestroy();
    }

    @Override
    public boolean install(URL url) {
        String path = url.getPath();
        final int slashIndex = path.lastIndexOf('/');
        // Keeps only the last path segment, e.g. /packs/x.zip becomes x.zip; a path with no slash
        // is used whole.
        if (slashIndex >= 0) {
            path = path.substring(slashIndex + 1);
        }
        final File targetDir;
        // Each group takes one underscore-free name part, so dra_zh_audio_a_b_c.zip gives voice a
        // and variant b and unpacks into the audio directory's a folder. A name with an extra
        // underscore does not match and uses the fallback directory.
        final Pattern pattern = Pattern.compile("dra_zh_audio_([^_]+)_([^_]+)_([^_]+)\\.zip");
        final Matcher matcher = pattern.matcher(path);
        final EntryCallback entryCallback;
        if (matcher.matches()) {
            final String voice = matcher.group(1);
            final String variant = matcher.group(2);
            Log.i(TAG, "Audio voice: " + voice);
            targetDir = new File(PinyinUtils.getAudioDir(), voice);
            entryCallback = new VoiceFileHandler(this, variant);
        } else {
            targetDir = PinyinUtils.getExternalAudioPackageDir();
            entryCallback = null;
        }
        final InstallTaskFactory fac = new AudioDownloadTaskFactory(this, url, targetDir,
                entryCallback);
        return super.startInstall(fac);
    }

    /**
     * Builds the message from the service's current state field: FAILED shows getError()'s
     * message, and any other value gives the downloaded text.
     */
    @Override
    protected void setState(InstallStatus state) {
        final String message;
        if (this.state == InstallStatus.FAILED) {
            message = getString(R.string.error_X, getError().getMessage());
        } else {
            message = getString(R.string.downloaded_audio);
        }
        final long when = System.currentTimeMillis();
        final Notification n = new Notification(
                android.R.drawable.stat_sys_download_done, message, when);
        final Intent intent = SubjectUriBuilder.createHomeIntent(appController.appContext);
        final PendingIntent pi = PendingIntent.getActivity(this, 0, intent, 0);
        final String title = AppInfo.getAppName(appController.appContext);
        n.setLatestEventInfo(this, title, message, pi);
        n.flags = Notification.FLAG_AUTO_CANCEL;

        final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The constant id makes each notification replace the previous one, and FLAG_AUTO_CANCEL
        // removes it once tapped, which opens the home intent.
        final int notificationId = 0;
        notificationManager.notify(notificationId, n);
    }

    @Override
    protected InstallResult createResult() {
        return null;
    }
}
