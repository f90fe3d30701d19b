/*
 * Stand-in for the analytics SDK (com.analytics.agent.AnalyticsAgent), which no registry serves.
 * It sends nothing anywhere: it logs what it is given with android.util.Log.
 */
package com.analytics.agent;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class AnalyticsAgent {

    private static final String TAG = "AnalyticsAgent";

    private static boolean logEnabled;

    private AnalyticsAgent() {
    }

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static void startSession(Context context, String apiKey) {
        log("startSession " + context.getPackageName());
    }

    public static void endSession(Context context) {
        log("endSession " + context.getPackageName());
    }

    public static void logEvent(String name, Map<String, String> params) {
        log("event " + name + (params == null ? "" : " " + params));
    }

    public static void onError(String id, String message, String errorClass) {
        log("error " + id + ": " + message + " (" + errorClass + ")");
    }

    private static void log(String message) {
        if (logEnabled) Log.i(TAG, message);
    }
}
