/*
 * Runs CustomFontManager.loadCustomFont on its own thread for one manager. A failure shows an
 * error toast, is reported, and calls setEnabled(false), which acts only while the manager is
 * marked enabled. The finally block publishes the result under the initializing lock, marks the
 * manager enabled only for a non-null typeface, clears the flag and wakes awaitLoaded waiters.
 */
package com.lannora.dictroid.framework;

import android.graphics.Typeface;

import com.lannora.dictroid.util.ErrorReporter;
import com.lannora.hanping.app.R;

import java.util.Map;
import java.util.TreeMap;

class FontLoadThread extends Thread {
	final CustomFontManager fontManager;

	FontLoadThread(CustomFontManager fontManager, String name) {
		super(name);
		this.fontManager = fontManager;
	}

	@Override
	public void run() {
		Typeface typeface = null;
		try {
			typeface = CustomFontManager.loadCustomFont(
					fontManager.subject, fontManager.prefs);
		} catch (Exception e) {
			AppController.showGlobalToast(fontManager.context,
					R.string.custom_font_error);
			final Map<String, String> map = new TreeMap<String, String>();
			map.put("exception", e.getMessage());
			ErrorReporter.logErrorWithDetails("customFontError", e, map,
					fontManager.context);
			fontManager.setEnabled(false);
		} finally {
			synchronized (fontManager.initializing) {
				if (typeface != null)
					fontManager.enabled = true;
				fontManager.typeface = typeface;
				fontManager.initializing.set(false);
				fontManager.initializing.notifyAll();
			}
		}
	}
}
