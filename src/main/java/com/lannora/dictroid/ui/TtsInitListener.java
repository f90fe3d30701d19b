/*
 * Completes TTS setup when the engine reports that it has initialized. On the first call, a failed
 * or inconsistent state is logged and TTS is disabled. Otherwise the engine moves from
 * TtsManager.pendingInit into a new TtsManager.instance, and the queued callbacks are notified.
 * Later calls are treated as faults: the second call disables TTS forever, and calls 102, 202 and
 * so on log the fault and restart the app in SearchActivity by killing the process.
 */
package com.lannora.dictroid.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.lannora.dictroid.util.ErrorReporter;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Listens for tts.
 * 
 * 
 */
class TtsInitListener implements TextToSpeech.OnInitListener {

	/**
	 * The activity that the listener is associated with.
	 * 
	 */
	private final Activity activity;
	/**
	 * Context handed to the new TtsManager and used when disabling TTS. activity serves logging
	 * and the restart.
	 */
	private final Context context;

	/**
	 * The current number of times that this has been called.
	 * 
	 */
	private int initCount;

	/**
	 * The last time that the listener was called.
	 * 
	 */
	private long lastInitTime;

	TtsInitListener(Activity activity, Context context) {
		this.activity = activity;
		this.context = context;
		this.initCount = 0;
		// Stays -1 until the second call records a time. It is read only from the 102nd call
		// onward.
		this.lastInitTime = -1L;
	}

	@Override
	public void onInit(int status) {
		initCount++;
		if (initCount < 2) {
			// An existing instance means setup already finished, so this call is only logged and
			// changes nothing.
			if (TtsManager.instance != null) {
				ErrorReporter.logEventWithContext("ttsOnInitCalledButAlreadyInstantiated",
						null, activity);
				return;
			} else if (TextToSpeech.ERROR == status) {
				ErrorReporter.logEventWithContext("ttsInitFailed",
						null, activity);
				TtsManager.disableTts(context);
			} else if (TextToSpeech.SUCCESS != status) {
				ErrorReporter.logEventWithContext("ttsInitUnknownResult",
						Collections.singletonMap("result", String.valueOf(status)),
						activity);
				TtsManager.disableTts(context);
			} else if (TtsManager.pendingInit == null) {
				ErrorReporter.logErrorWithDetails(
						"pendingTtsNullOnTtsInit", null, null, activity);
				TtsManager.disableTts(context);
			} else if (TtsManager.pendingInit.tts == null) {
				ErrorReporter.logErrorWithDetails(
						"ttsNullOnTtsInit", null, null, activity);
				TtsManager.disableTts(context);
			} else {
				Log.i(TtsManager.TAG, "tts initiated");
				TextToSpeech tts = TtsManager.pendingInit.tts;
				TtsManager.pendingInit = null;
				TtsManager.instance = new TtsManager(tts, context);
				// Callbacks queued by requestTts while the engine started each receive the new
				// instance. The queue is then cleared so that none is notified twice.
				if (!TtsManager.pendingCallbacks.isEmpty()) {
					Log.i(TtsManager.TAG, "Informing TTS callbacks...");
					for (Object o : TtsManager.pendingCallbacks) {
						TtsReadyCallback callback = (TtsReadyCallback) o;
						callback.onReady(TtsManager.instance);
					}
					TtsManager.pendingCallbacks.clear();
				}
			}
		} else if (initCount % 100 == 2) {
			Map<String, String> details = new LinkedHashMap<String, String>();
			details.put("callCount", String.valueOf(initCount));
			details.put("timestamp", String.valueOf(System.currentTimeMillis()));
			details.put("status", String.valueOf(status));
			// Only call 2 disables TTS forever and records lastInitTime. Calls 102, 202 and later
			// take the restart path below.
			if (initCount == 2) {
				ErrorReporter.logErrorAndReport("ttsListenerCalledMultipleTimes", null, details,
						activity);
				TtsManager.disableTtsForever(context);
				lastInitTime = System.currentTimeMillis();
			} else {
				ErrorReporter.logErrorAndReport("ttsListenerCalledMultipleTimes", null, details,
						activity);
				long ttsDiff = System.currentTimeMillis() - lastInitTime;
				// Ensures at least one second has passed since lastInitTime; for example, a
				// ttsDiff of 300 sleeps 700 ms. An interrupt simply ends the wait early.
				if (ttsDiff < 1000) {
					try {
						Thread.sleep(1000 - ttsDiff);
					} catch (InterruptedException e) {
					}
				}
				Intent intent = new Intent();
				intent.setComponent(new ComponentName(activity, SearchActivity.class));
				activity.startActivity(intent);
				activity.finish();
				// Ending the process discards all static TtsManager state. SearchActivity was
				// started just before, so the app comes back up in a fresh process.
				Process.killProcess(Process.myPid());
				return;
			}
		}
	}

}
