/*
 * Sends analytics events and error reports through AnalyticsAgent, adding environment details and
 * writing to the Android log. Loading the class wraps the process-wide uncaught exception handler
 * in a CrashReportingHandler and turns on the agent's logging. startReporting and endReporting
 * bracket an agent session for a context. Most public log methods pass through logEventWithEnv,
 * which copies the caller's map and appends collectEnvironmentInfo, and then logEventAndChunk,
 * which splits maps larger than the value limit into numbered events. reportThrowable flattens a
 * throwable's cause chain and stack trace into sorted map entries before sending them.
 */
package com.lannora.dictroid.util;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.analytics.agent.AnalyticsAgent;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class ErrorReporter {
    /**
     * Cached for the life of the process after the first getApiKey call and never reset, so the
     * first Context passed decides which key is used.
     */
    private static String apiKey;

	private static final String TAG = ErrorReporter.class.getSimpleName();

	/**
	 * Static fields and blocks initialize in textual order, so this captures the handler in place
	 * before the static block below wraps it.
	 */
	static private final Thread.UncaughtExceptionHandler defaultHandler = Thread
			.getDefaultUncaughtExceptionHandler();

	static {
        installUncaughtHandler();
        AnalyticsAgent.setLogEnabled(true);
    }

    private ErrorReporter() {
    }

    private static String getApiKey(Context context) {
        if (apiKey == null) {
            apiKey = AppUtils.isDevBuild(context) ? "YOUR_ANALYTICS_API_KEY" : AppUtils
                    .getMetaData(context, "com.lannora.flurrykey");
        }
        return apiKey;
    }

	static public void startReporting(Context context) {
        // Only Activity and Service contexts open a session; anything else is logged and ignored.
        if (!(context instanceof Activity) && !(context instanceof Service)) {
            Log.i(TAG, "Not reporting non Activity/Service context onCreate(): " + context);
            return;
        }

		/* restore the original handler, then wrap it again below */
		Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
        // The session starts after the plain handler is restored, and installUncaughtHandler then
        // wraps whatever default is current, so if startSession sets its own default handler, that
        // one is what gets wrapped.
        AnalyticsAgent.startSession(context, getApiKey(context));
		installUncaughtHandler();
	}

	static public void endReporting(Context context) {
        // Only Application contexts are skipped here; any other context ends the agent session.
        if (context instanceof Application) {
            Log.i(TAG, "Not reporting Application context onDestroy(): " + context);
            return;
        }
		AnalyticsAgent.endSession(context);
	}

    /**
     * Largest map sent with one event; bigger maps are split by logEventAndChunk.
     */
    private static final int MAX_FLURRY_VALUES = 10;

    public static void logEvent(final String name, Map<String, String> values) {
        logEventAndChunk(name, values, /* logLocally = */true);
    }

    /**
     * Null or empty maps go out as a bare event name. Larger maps are split into key-sorted chunks
     * sent as name.1, name.2 and so on; for example 23 values become name.1 and name.2 with 10
     * each and name.3 with 3.
     */
    private static void logEventAndChunk(final String name, Map<String, String> values, final boolean logLocally) {
        if (logLocally) {
            Log.i(TAG, name + (values == null ? "" : ": " + values));
        }
        if (values == null || values.isEmpty()) {
            AnalyticsAgent.logEvent(name, null);
        }
        else if (values.size() > MAX_FLURRY_VALUES) {
            List<SortedMap<String, String>> lesserMaps = partitionMap(values, MAX_FLURRY_VALUES);
            for (int i = 0; i < lesserMaps.size(); i++) {
                AnalyticsAgent.logEvent(name + "." + (i + 1), lesserMaps.get(i));
            }
        }
        else {
            AnalyticsAgent.logEvent(name, values);
        }
    }

    /**
     * @param map
     * @param endSize
     * @return a List of SortedMap's with endSize or less values each
     */
    private static List<SortedMap<String, String>> partitionMap(Map<String, String> map, int endSize) {
        // Returns null for a null map. Entries go in key order, using the map's own order if it is
        // already sorted, and a new partition opens once the previous one reaches endSize.
        List<SortedMap<String, String>> results = null;
        if (map != null) {
            SortedMap<String, String> sortedMap;
            if (map instanceof SortedMap<?, ?>) {
                sortedMap = (SortedMap<String, String>) map;
            }
            else {
                sortedMap = new TreeMap<String, String>(map);
            }
            results = new ArrayList<SortedMap<String, String>>();
            SortedMap<String, String> partition = null;
            for (Map.Entry<String, String> entry : sortedMap.entrySet()) {
                if (partition == null) {
                    partition = new TreeMap<String, String>();
                    results.add(partition);
                }
                partition.put(entry.getKey(), entry.getValue());
                if (partition.size() >= endSize) {
                    // Clearing the partition makes the next entry open a new one, so a partition
                    // is only added when an entry arrives and none is left empty.
                    partition = null;
                }
            }
        }
        return results;
    }

    public static void logEventWithContext(String eventId, Map<String, String> details,
            Context context) {
        logEventWithEnv(eventId, details, /* logLocally = */true, context);
    }

    public static void logEventSilently(String eventId, Map<String, String> details,
                                        Context context) {
        logEventWithEnv(eventId, details, /* logLocally = */false, context);
    }

    public static void logEventWithDeviceInfo(String eventId, Map<String, String> details, Context context) {
        // Works on a copy, so the caller's map is unchanged; with no context the entry carrying
        // the signature hash and version code is left out.
        details = details == null ? (new LinkedHashMap<String, String>()) : (new LinkedHashMap<String, String>(details));
        if (context != null) {
            details.put("smb", AppUtils.getSignatureHash(context) + "|" + AppUtils.getVersionCode(context));
        }
        logEventWithEnv(eventId, details, /* logLocally = */false, context);
    }

    private static void logEventWithEnv(String eventId, Map<String, String> details,
                                        boolean logLocally, Context context) {
        // Copies into an insertion-ordered map, so caller entries come first and the environment
        // entries added after overwrite any caller entries with the same key.
        details = details == null ? (new LinkedHashMap<String, String>()) : (new LinkedHashMap<String, String>(details));
        details.putAll(collectEnvironmentInfo(context));
        logEventAndChunk(eventId, details, logLocally);
    }

    public static void logError(String msg, Throwable throwable, Context context) {
        logErrorWithFlag(msg, throwable, /* logLocally = */true, context);
    }

    private static void logErrorWithFlag(String msg, Throwable throwable, boolean logLocally,
            Context context) {
        reportThrowable(msg, throwable, /* details = */null, logLocally, context);
    }

	public static void logErrorWithDetails(String msg, Throwable throwable,
			Map<String, String> details, Context context) {
        logErrorInternal(msg, throwable, details, /* logLocally = */true, context);
	}

	public static void logErrorSilently(String msg, Throwable throwable,
			Map<String, String> details, Context context) {
        logErrorInternal(msg, throwable, details, /* logLocally = */false, context);
	}

    private static void logErrorInternal(String msg, Throwable throwable,
            Map<String, String> details, boolean logLocally, Context context) {
        // The header entry holds the throwable's class and message; unlike reportThrowable, no
        // cause chain or stack trace is recorded.
        details = details == null ? (new LinkedHashMap<String, String>()) : (new LinkedHashMap<String, String>(details));
        if (throwable != null) {
            details.put("header", throwable.getClass().getName() + ": " + throwable.getMessage());
        }
        logEventWithEnv(msg, details, logLocally, context);
    }

    /**
     * use this from contexts that don't have a Context handy
     *
     * @param msg
     * @param details
     */
    public static void logEventNoContext(String msg, Map<String, String> details) {
        reportThrowable(msg, null, details, /* logLocally = */true, /* context = */ null);
    }

    /**
     * use this from contexts that don't have a Context handy
     *
     * @param msg
     * @param throwable
     * @param details
     */
    public static void logErrorNoContext(String msg, Throwable throwable,
            Map<String, String> details) {
        reportThrowable(msg, throwable, details, /* logLocally = */true, /* context = */ null);
    }

    public static void logErrorAndReport(String msg, Throwable throwable,
            Map<String, String> details, Context context) {
        reportThrowable(msg, throwable, details, /* logLocally = */true, context);
    }

	private static void reportThrowable(String msg, Throwable throwable,
			Map<String, String> details, boolean logLocally, Context context) {
        // The report map is key-sorted; logEventAndChunk sorts again when splitting, so the
        // zero-padded stack keys below decide how frames are ordered across chunks.
        Map<String, String> reportMap = null;
        if (details == null) {
            reportMap = new TreeMap<String, String>();
        }
        else {
            reportMap = new TreeMap<String, String>(details);
        }

		if (throwable != null) {
			// Logs the throwable as passed in, before the loop below reassigns the parameter to a
			// deeper cause.
			Log.e(TAG, msg, throwable);
			{
				/* walks at most 9 causes; the stack trace below is taken from the last one reached */
				for (int causeCount = 0; throwable.getCause() != null
						&& (throwable != throwable.getCause()) && causeCount < 9; throwable = throwable
						.getCause(), causeCount++) {
					// Each entry records the outer throwable, not its cause: for A caused by B
					// caused by C, the loop writes causing0 for A and causing1 for B and stops on
					// C.
					reportMap.put("causing" + causeCount, throwable
							.getClass().getName()
							+ ": " + throwable.getMessage());
				}
			}
			{
				StackTraceElement[] stack = throwable.getStackTrace();
				// With 9 or more frames the index is zero-padded so keys sort in frame order: 12
				// frames give stack00 for the header, stack01 to stack09, then stack10 to stack12;
				// 5 frames give stack0 to stack5.
				String key = (stack.length >= 9) ? "stack0" + 0 : "stack"
						+ 0;
				String value = throwable.getClass().getName() + ": "
						+ throwable.getMessage();

				reportMap.put(key, value);

				for (int stackCount = 0; stackCount < stack.length; stackCount++) {
					StackTraceElement ste = stack[stackCount];

					key = (stack.length >= 9 && stackCount < 9) ? "stack0"
							: "stack";
					key += (stackCount + 1);

					StringBuilder builder = new StringBuilder();
					builder.append("at ").append(ste.getClassName()).append('.')
							.append(ste.getMethodName()).append('(');
					String fileName = ste.getFileName();
					if (fileName != null) {
						builder.append(fileName).append(':');
					}
					builder.append(ste.getLineNumber()).append(')');
					value = builder.toString();

					reportMap.put(key, value);
				}
			}

			// The event name and the onError report both use the deepest throwable reached, not
			// the one passed in.
			logEventWithEnv(msg + ": " + throwable.getClass().getSimpleName(), reportMap,
                    logLocally, context);

            AnalyticsAgent.onError(msg, throwable.getMessage(), throwable.getClass().getSimpleName());
		} else {
            // Without a throwable the details go out as a plain event through logEventWithContext,
            // which also logs them locally.
            logEventWithContext(msg, reportMap, context);
		}
    }

    /**
     * install a handler to catch general uncaught exceptions
     */
    private static void installUncaughtHandler() {
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();

        // Wrapping is skipped when the current default is already a CrashReportingHandler, so
        // repeated calls do not stack wrappers.
        if (!(handler instanceof CrashReportingHandler)) {
            handler = new CrashReportingHandler(handler);
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    static boolean isMissingResourceError(Throwable throwable) {
		if (throwable == null) {
			return false;
		}

		// Only the root cause from AppUtils.getRootCause is checked, so a FileNotFoundException
		// wrapped in other exceptions still counts.
		Throwable cause = AppUtils.getRootCause(throwable);

		if (!(cause instanceof FileNotFoundException)) {
			return false;
		}

		FileNotFoundException e = (FileNotFoundException) cause;
		return (e.getMessage() != null && e.getMessage().startsWith("res/"));
	}

    /**
     * @param context
     * @return a Map with useful environment details
     */
    public static Map<String, String> collectEnvironmentInfo(Context context) {
        // Insertion order fixes the entry order: network and SIM, then market and device id when a
        // context is given, then locale and build, which are added even for a null context.
        Map<String, String> extra = new LinkedHashMap<String, String>();

        if (context != null) {
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);

            if (tm == null) {
                extra.put("envNetwork", "noTelephony");
                extra.put("envSim", "noTelephony");
            } else {
                extra.put("envNetwork", tm.getNetworkCountryIso() + "|"
                        + tm.getNetworkOperatorName() + "("
                        + AppUtils.isNetworkConnected(context) + ")");

                try {
                    int sim = tm.getSimState();
                    if (sim == TelephonyManager.SIM_STATE_READY) {
                        extra.put("envSim", tm.getSimCountryIso() + "|"
                                + tm.getSimOperatorName());
                    } else {
                        extra.put("envSim", "notReady");
                    }

                } catch (SecurityException e) {
                    extra.put("envSim", "securityError");
                    if (!"MB525".equals(Build.MODEL)) {
                        // With a null context, the nested report's collectEnvironmentInfo skips
                        // the telephony branch, so this catch is not re-entered from inside it.
                        logErrorWithDetails("readPhoneStateError", e, null, null);
                    }
                }
            }

            extra.put("envMarket", MarketManager.getMarketCode(context));
            extra.put("envAndroidId#", AppUtils.getDeviceId(context));
        }

        extra.put("envLocale", String.valueOf(Locale.getDefault()));

        extra.put("envBuild", AppUtils.getSdkLevel() + "|" + Build.MODEL + "|" + Build.DISPLAY);

        return extra;
    }

    public static String getDeviceModel() {
        String name = Build.MODEL;
        // Falls back to UNKNOWN when Build.MODEL is null; otherwise the model is lower-cased in
        // the default locale.
        return name == null ? "UNKNOWN" : name.toLowerCase();
    }

    public static String getNetworkCountry(Context context) {
        // The context must be non-null; returns null when there is no telephony service.
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null ? null : manager.getNetworkCountryIso();
    }
}
