/*
 * Ad-library callback that logs ad outcomes as "adEvent" analytics events through ErrorReporter,
 * sending at most one received-or-failed report per listener instance. The receive and failure
 * paths share the reported flag, so whichever fires first stops later reports from both. Each
 * screen presentation is logged every time, and dismiss and leave-application are ignored.
 */
package com.lannora.dictroid.ui;

import android.util.Log;

import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.ErrorReporter;
import com.google.ads.Ad;
import com.google.ads.AdRequest;

import java.util.LinkedHashMap;
import java.util.Map;

class AdListener implements com.google.ads.AdListener {

    final SearchActivity activity;

    /**
     * Set by the first receive or failure report and never cleared, so only a new listener can
     * report again.
     */
    private boolean reported;

    AdListener(SearchActivity activity) {
        this.activity = activity;
        this.reported = false;
    }

    @Override
    public void onReceiveAd(Ad ad) {
        Log.i(SearchActivity.LOG_TAG, "onReceiveAd");
        if (!reported) {
            reported = true;
            final Map<String, String> dims = ErrorReporter.collectEnvironmentInfo(activity);
            dims.put("received", "true");
            dims.put("country", ErrorReporter.getNetworkCountry(activity));
            ErrorReporter.logEvent("adEvent", dims);
        }
    }

    @Override
    public void onPresentScreen(Ad ad) {
        final Map<String, String> dims = new LinkedHashMap<>();
        dims.put("clickEvent", "onPresentScreen");
        dims.put("country", ErrorReporter.getNetworkCountry(activity));
        ErrorReporter.logEvent("adEvent", dims);
    }

    @Override
    public void onDismissScreen(Ad ad) {
    }

    @Override
    public void onLeaveApplication(Ad ad) {
    }

    @Override
    public void onFailedToReceiveAd(Ad ad,
                  AdRequest.ErrorCode errorCode) {
        Log.i(SearchActivity.LOG_TAG, "onFailedToReceiveAd");
        if (AppUtils.isNetworkConnected(activity)) {
            // should not report error if offline
            if (!reported) {
                reported = true;
                final Map<String, String> dims =
                        ErrorReporter.collectEnvironmentInfo(activity);
                // The error code is appended to the value, so the dimension reads "false:"
                // followed by the code's string form; this path also adds a timestamp and logs
                // through ErrorReporter.logEventNoContext.
                dims.put("received", "false:" + errorCode);
                dims.put("timestamp", String.valueOf(System.currentTimeMillis()));
                ErrorReporter.logEventNoContext("adEvent", dims);
            }
        }
    }

}
