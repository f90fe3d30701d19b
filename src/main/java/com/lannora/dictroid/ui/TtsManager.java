package com.lannora.dictroid.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.widget.Toast;

import com.lannora.dictroid.framework.AppController;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.EmberPreferences;
import com.lannora.dictroid.util.ErrorReporter;
import com.lannora.dictroid.util.MarketManager;
import com.lannora.hanping.app.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Wraps a {@link TextToSpeech} engine and manages its asynchronous setup.
 */
public class TtsManager implements LocaleAvailabilityChecker {

	static final String TAG = TtsManager.class.getSimpleName();

	/**
	 * Non-null means the engine finished initialising. Only TtsInitListener sets it, and
	 * disableTts clears it.
	 */
	public static TtsManager instance;

	private final TextToSpeech tts;
	private final Context context;

	/**
	 * Turns TTS off for this process only. The lasting switch is the "ttsDisabledForever"
	 * preference read by isDisabledForever.
	 */
	private static boolean ttsDisabled = false;

	/**
	 * Non-null while a data check or engine init is under way, so only the first requestTts starts
	 * the check activity.
	 */
	static PendingTts pendingInit = null;
	/**
	 * Callbacks waiting for the engine. After a successful init they are all handed the instance
	 * in request order, then cleared.
	 */
	public static List pendingCallbacks = new ArrayList();

	TtsManager(TextToSpeech tts, Context context) {
		this.tts = tts;
		this.context = context;
	}

	/**
	 * Check whether TTS engine is available.
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isAvailable(Context context) {
		// An existing instance returns true at once, without looking at the disabled flag or
		// querying packages.
		if (instance != null)
			return true;
		if (isTtsDisabled(context))
			return false;
		Log.i(TAG, "Checking TTS availability...");
		PackageManager packageManager = context.getPackageManager();
		Intent intent = new Intent();
		intent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);

		List list = packageManager.queryIntentActivities(intent, 0);
		// No activity answers the check-data action, so no engine can be set up. TTS is turned off
		// for this process but not in the preferences.
		if (list.isEmpty()) {
			AppController.showGlobalToast(context,
					R.string.text_to_speech_unavailable);
			Log.i(TAG, "...tts unavailable");
			disableTts(context);
			return false;
		} else {
			Log.i(TAG, "...tts potentially available");
		}
		return true;
	}

	/**
	 * The package name for the espeak package. Will return null if we are below
	 * SDK 8.
	 * 
	 * @param context
	 * @return
	 */
	public static String getEspeakPackageName(Context context) {
		// Null below SDK 8, which isEspeakAvailable treats as not installed.
		return AppUtils.getSdkLevel() < 8 ? null : context
				.getString(R.string.espeak_package_name);
	}

	/**
	 * Check whether espeak is installed.
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isEspeakAvailable(Context context) {
		String packageName = getEspeakPackageName(context);
		return packageName == null ? false : isPackageInstalled(packageName,
				context);
	}

	/**
	 * Check whether the given {@link TextToSpeech} package is installed.
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isPackageInstalled(String packageName, Context context) {
		PackageManager packageManager = context.getPackageManager();
		Intent intent = new Intent();
		intent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
		// Only packages with a check-data activity are matched. An engine package without one
		// counts as not installed.
		List list = packageManager.queryIntentActivities(intent, 0);
		for (Iterator i = list.iterator(); i.hasNext();) {
			ResolveInfo resolveInfo = (ResolveInfo) i.next();
			if (packageName.equals(resolveInfo.activityInfo.packageName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Hands the TTS instance to the callback, starting the TTS data check first
	 * if there is no instance yet.
	 * 
	 * @param activity
	 * @param callback
	 */
	public static void requestTts(Activity activity, TtsReadyCallback callback) {
		// A ready instance is handed over synchronously and the callback is never queued.
		if (instance != null) {
			callback.onReady(instance);
			return;
		}
		if (!isAvailable(activity)) {
			return;
		}
		// Queued before the check starts, so TtsInitListener serves it once the engine is up.
		pendingCallbacks.add(callback);
		// Later requests only queue. If starting the activity throws, pendingInit stays set, so no
		// new check starts until disableTts clears it.
		if (null == pendingInit) {
			pendingInit = new PendingTts();
			Intent intent = new Intent();
			intent.setAction("android.speech.tts.engine.CHECK_TTS_DATA");
			try {
				// The hosting activity has to pass results for request code 2 to
				// handleCheckResult.
				activity.startActivityForResult(intent, 2);
			} catch (Exception e) {
				ErrorReporter
						.logErrorWithDetails("startCheckTtsActivityError", e,
								null, activity);
			}
		}
	}

	/**
	 * This is called from the activity when the result has come back.
	 * 
	 * @param resultCode
	 * @param data
	 * @param activity
	 */
	public static void handleCheckResult(int resultCode, Intent data,
			Activity activity) {
		// 1 is the check-data pass result. Any other code is treated as missing voice data.
		if (1 == resultCode) {
			// A pass with no pending request turns TTS off for now instead of creating an engine.
			if (pendingInit == null) {
				ErrorReporter.logErrorWithDetails(
						"pendingTtsNullOnActivityResult", null, null, activity);
				disableTts(activity);
			} else {
				// The voice lists are only logged and do not affect which locales are tried later.
				if (AppUtils.getSdkLevel() >= 8) {
					Log.i(TAG, "tts voice data pass");
					ArrayList availableVoices = data
							.getStringArrayListExtra("availableVoices");
					Log.i(TAG, "tts available voices: " + availableVoices);
					ArrayList unavailableVoices = data
							.getStringArrayListExtra("unavailableVoices");
					Log.i(TAG,"tts unavailable voices: " + unavailableVoices);
				}
				// The engine is bound to the application context, while the listener keeps the
				// activity for reporting and restarting.
				Context context = AppUtils.getSafeApplicationContext(activity);
				try {
					// Init finishes in TtsInitListener.onInit, which reads pendingInit.tts and
					// turns TTS off if it is still null.
					TextToSpeech tts = new TextToSpeech(context,
							new TtsInitListener(activity, context));
					pendingInit.tts = tts;
				} catch (Throwable t) {
					AppController.showGlobalToast(activity,
							R.string.text_to_speech_unable_to_play);
					ErrorReporter.logErrorWithDetails("ttsInitError", t, null,
							activity);
				}
			}
		} else {
			Log.i(TAG, "tts not installed, so installing it...");
			MarketManager marketManager = MarketManager
					.getInstance(activity);
			if (marketManager.isMarketAvailable()) {
				// Cleared so that the first requestTts after installing starts a fresh check.
				pendingInit = null;
				Intent intent = new Intent();
				intent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
				activity.startActivity(intent);
			} else {
				// Without a market, the language pack installer is tried. If no intent is
				// supported, TTS is turned off for now.
				Intent intent = marketManager.getMarketIntentIfSupported(
						"com.svox.langpack.installer",
						false);
				if (intent == null) {
					ErrorReporter.logEventWithContext(
							"langPackNotAvailable", null, activity);
					disableTts(activity);
				} else {
					activity.startActivity(intent);
				}
			}
		}
	}

	/**
	 * Whether TTS is disabled for now. A TTS that has been disabled forever in
	 * the preferences is disabled for now as well.
	 * 
	 * @param context
	 * @return
	 */
	private static boolean isTtsDisabled(Context context) {
		if (ttsDisabled)
			return true;
		if (!ttsDisabled && instance != null)
			return false;
		// A persisted disable is copied into the session flag, so later calls return at the first
		// check.
		if (isDisabledForever(context)) {
			disableTts(context);
			return true;
		}
		return false;
	}

	private static boolean isDisabledForever(Context context) {
		return EmberPreferences.getInstance(context).getBoolean(
				"ttsDisabledForever", false);
	}

	/**
	 * Runs once per enabled period; later calls do nothing. Both the pending and the ready engine
	 * are shut down and dropped, and shutdown errors are reported rather than thrown.
	 */
	static void disableTts(Context context) {
		if (!ttsDisabled) {
			ErrorReporter.logErrorAndReport("disableTtsForNow", null,
						null, context);
			ttsDisabled = true;
			try {
				if (pendingInit != null) {
					TextToSpeech tts = pendingInit.tts;
					if (tts != null) {
						ErrorReporter.logEvent("pendingTtsShutdown", null);
						tts.shutdown();
					}
					pendingInit = null;
				}
				if (instance != null) {
					instance.tts.shutdown();
					instance = null;
				}
			} catch (Throwable t) {
				ErrorReporter.logErrorWithDetails("ttsShutdownError", t, null,
						context);
			}
		}
	}

	/**
	 * Disables TTS for now and stores in the preferences that it stays
	 * disabled.
	 * 
	 * @param context
	 */
	static void disableTtsForever(Context context) {
		// Stored in the preferences so isTtsDisabled returns true again after a restart. commit
		// writes synchronously.
		disableTts(context);
		SharedPreferences prefs = EmberPreferences.getInstance(context);

		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("ttsDisabledForever", true);
		editor.commit();
		Toast.makeText(context, R.string.tts_has_been_disabled,
				Toast.LENGTH_SHORT).show();

		ErrorReporter.logErrorAndReport("ttsDisabledForever", null, null,
				context);
	}

	public boolean isSpeaking() {
		return tts.isSpeaking();
	}

	/**
	 * Get the availabilty level for the given language.
	 * 
	 * @param locale
	 * @return The availability level for this language from a TTS perspective.
	 */
	private int getLanguageAvailability(Locale locale) {
		return tts.isLanguageAvailable(locale);
	}

	/**
	 * Speaks the text in the given locale, if the engine supports it.
	 * 
	 * @param text
	 * @param locale
	 * @return
	 */
	private boolean speakWithLocale(String text, Locale locale) {
		// False only for missing or unsupported locale data. Otherwise speech is assumed to be
		// queued, whatever speak returns.
		boolean didSpeak = true;
		int langAvailability = getLanguageAvailability(locale);
		if (langAvailability == TextToSpeech.LANG_MISSING_DATA) {
			AppController.showGlobalToast(context,
					R.string.required_resources_not_installed_for_X, String.valueOf(locale));
			didSpeak = false;
		} else if (langAvailability == TextToSpeech.LANG_NOT_SUPPORTED) {
			AppController.showGlobalToast(context,
					R.string.text_to_speech_does_not_support_X, String.valueOf(locale));
			didSpeak = false;
		} else {
			tts.setLanguage(locale);

			// The music stream is used, so the media volume controls playback.
			HashMap<String, String> params = new HashMap<String, String>();
			params.put(TextToSpeech.Engine.KEY_PARAM_STREAM,
					String.valueOf(AudioManager.STREAM_MUSIC));
			// QUEUE_FLUSH drops any queued speech, so each call replaces the previous utterance.
			tts.speak(text, TextToSpeech.QUEUE_FLUSH, params);
		}
		return didSpeak;
	}

	public void stop() {
		if (tts.isSpeaking())
			tts.stop();
	}

	@Override
	public boolean isLocaleSupported(String text, Locale locale) {
		// Speaks the text as a side effect. Any exception is reported, shown as a toast and turned
		// into false.
		boolean didSpeak;
		try {
			didSpeak = speakWithLocale(text, locale);
		} catch (Throwable t) {
			AppController.showGlobalToast(context,
					R.string.text_to_speech_unable_to_play);
			ErrorReporter.logErrorWithDetails("ttsPlayError", t, null,
					context.getApplicationContext());
			didSpeak = false;
		}
		return didSpeak;

	}

	/**
	 * Shows the dialog for enabling the TTS engine if espeak is installed.
	 */
	public static void ensureTtsEnabled(final DialogHelper helper) {
		if (isEspeakAvailable(helper.activity)) {
			showEnableTtsDialog(helper);
		}
	}

	/**
	 * Re-enables TTS for now and offers to open the system TTS settings.
	 * 
	 * @param helper
	 */
	public static void showEnableTtsDialog(DialogHelper helper) {
		// Clears only the session flag. A persisted disable is picked up again by the next
		// isTtsDisabled call.
		ttsDisabled = false;
		ErrorReporter.logEvent("ttsSettingsDialog", null);
		Intent intent = new Intent();
		intent.setClassName("com.android.settings",
				"com.android.settings.TextToSpeechSettings");
		helper.showIntentDialog(R.string.app_name_generic,
				helper.activity.getString(R.string.enable_tts_engine_msg),
				R.string.settings_menu, R.string.cancel, intent, -1);
	}

}
