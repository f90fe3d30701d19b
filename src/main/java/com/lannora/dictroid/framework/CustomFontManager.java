/*
 * Loads a user-supplied typeface for one subject language on a background FontLoadThread and
 * applies it to TextViews through the LinkStyler methods. getInstance keeps one manager per
 * subject and preferences pair, and the constructor starts loading unless the subject is inside a
 * stored disabled period. The chosen font filename and the disabled-until time live in preferences
 * under keys built from the subject code. Loading state is shared with FontLoadThread through the
 * initializing flag, whose monitor is held when a result is published and is used to wake
 * awaitLoaded.
 */
package com.lannora.dictroid.framework;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.util.Log;
import android.widget.TextView;

import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.EmberPreferences;
import com.lannora.dictroid.util.ErrorReporter;
import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.LinkStyler;
import com.lannora.dictroid.util.Pair2;
import com.lannora.hanping.app.R;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A class that manages custom (user-defined) font files with a 7-day disable
 * option.
 */
public class CustomFontManager implements LinkStyler {
	
	private static final String LOG_TAG = CustomFontManager.class
			.getSimpleName();

	/**
	 * Keyed by a Pair2 of subject and prefs; only touched inside the synchronized getInstance.
	 */
	private final static Map instances = new HashMap();

	final Language subject;

	final Context context;

	final EmberPreferences prefs;

	/**
	 * Set false by setEnabled; only FontLoadThread sets it true, and only after a typeface
	 * actually loads, so enabling with no usable font leaves it false.
	 */
	boolean enabled;

	/**
	 * The detected typeface, or null if none detected, has not yet been
	 * detected, or has been disabled.
	 */
	Typeface typeface = null;

	/**
	 * true while the custom font is being loaded.
	 */
	AtomicBoolean initializing = new AtomicBoolean(false);

	/**
	 * A subject still inside its disabled period starts disabled and loads nothing until
	 * setEnabled(true).
	 */
	private CustomFontManager(Language subject, EmberPreferences prefs) {
		super();
		this.subject = subject;
		this.context = prefs.getContext();
		this.prefs = prefs;
		this.enabled = !isDisabledNow(this.subject, this.prefs);
		if (this.enabled)
			startLoading();
	}

	/**
	 * Returns the shared instance for the given subject and preferences.
	 */
	public synchronized static CustomFontManager getInstance(Language subject,
			EmberPreferences prefs) {
		final Pair2 key = Pair2.of(subject, prefs);
		CustomFontManager manager = (CustomFontManager) instances.get(key);
		if (manager == null) {
			manager = new CustomFontManager(subject, prefs);
			instances.put(key, manager);
		}
		return manager;
	}

	private void startLoading() {
		// Check and set happen under the same lock, so concurrent calls start at most one load
		// thread; clearing typeface first makes awaitLoaded wait for the new result.
		synchronized (this.initializing) {
			if (this.initializing.get()) {
				Log.w(LOG_TAG, "Already initializing!");
				return;
			} else {
				this.typeface = null;
				this.initializing.set(true);
			}
		}
		Thread loadThread = new FontLoadThread(this, "customFonts");
		loadThread.start();
	}
	
	@Override
	public boolean shouldUnderline() {
		return typeface != null;
	}

	/**
	 * Returns at once if a typeface is already set or no load is running; otherwise blocks until
	 * the load thread clears initializing. An interrupt is swallowed and the wait resumes.
	 */
	public void awaitLoaded() {
		if (typeface == null) {
			synchronized (initializing) {
				while (initializing.get()) {
					try {
						initializing.wait();
					} catch (Exception e) {
					}
				}
			}
		}
	}

	public boolean isEnabled() {
		return this.enabled;
	}

	public void setEnabled(boolean enable) {
		if (this.enabled == enable)
			Log.d(LOG_TAG,
					"Ignoring CustomFontManager.setEnabled() because already: "
							+ enable);
		else {
			// Both stored keys are cleared on any change, so re-enabling rescans the fonts
			// directory, and enabled stays false until a load succeeds.
			clearPrefs();
			this.enabled = false;
			synchronized (initializing) {
				this.typeface = null;
			}
			if (enable) {
				Log.i(LOG_TAG, "Attempting to enable custom font");
				startLoading();
			} else {
				Log.i(LOG_TAG, "Disabling custom font");
				saveDisabledUntil();
			}
		}
	}

	private void saveDisabledUntil() {
		final SharedPreferences.Editor editor = prefs.edit();
		// 7 × 86,400 × 1,000 = 604,800,000 ms, within int range; disabling at time T stores T +
		// 604,800,000.
		final long oneWeekMs = 7 * 86400 * 1000;
		editor.putLong(disabledUntilKey(subject), System.currentTimeMillis()
				+ oneWeekMs);
		editor.commit();
	}

	private static String customFontFilenameKey(Language subject) {
		return "#" + subject.getCode() + "_customFontFilename";
	}

	private static String disabledUntilKey(Language subject) {
		return "#" + subject.getCode() + "_customFontDisabledUntil";
	}

	private void clearPrefs() {
		final SharedPreferences.Editor editor = prefs.edit();
		editor.remove(disabledUntilKey(subject));
		editor.remove(customFontFilenameKey(subject));
		editor.commit();
	}

	/**
	 * -1 means never disabled. A stored time already past is removed and treated as enabled; any
	 * error while reading it also counts as not disabled.
	 */
	private static boolean isDisabledNow(Language subject, EmberPreferences prefs) {
		try {
			final String key = disabledUntilKey(subject);
			final long disabledUntil = prefs.getLong(key, -1);
			if (disabledUntil >= 0) {
				if (disabledUntil < System.currentTimeMillis()) {
					final SharedPreferences.Editor editor = prefs
							.edit();
					editor.remove(key);
					editor.commit();
				} else
					return true;
			}
		} catch (Exception e) {
		}
		return false;
	}

	public String getFilename() {
		return prefs.getString(customFontFilenameKey(subject), null);
	}

	/**
	 * Runs in worker thread.
	 */
	static Typeface loadCustomFont(Language subject,
			EmberPreferences prefs) {
		// A remembered filename is used while its file still exists; otherwise it is forgotten and
		// the first file listed in the fonts directory is taken and remembered, with a toast and
		// an event. A missing fonts directory gives null silently, while an empty one shows the
		// not-found toast. Finding a file that took a second or more is logged as slow before the
		// typeface is loaded.
		Typeface typeface = null;
		final long start = System.currentTimeMillis();
		String prevFilename = prefs
				.getString(customFontFilenameKey(subject), null);
		final File fontsDir = AppUtils.getFontsDir(subject);
		{
			File file = null;
			if (prevFilename != null) {
				file = new File(fontsDir, prevFilename);
				if (file.exists())
					Log.i(LOG_TAG, "Using previously detected custom font: "
							+ file);
				else {
					Log.i(LOG_TAG, "Forgetting previously detected custom font: "
							+ file);
					SharedPreferences.Editor editor = prefs.edit();
					editor.remove(customFontFilenameKey(subject));
					editor.commit();
					file = null;
				}
			}
			if (file == null && fontsDir.exists()) {
				final File files[] = AppUtils.listFiles(fontsDir);
				if (files.length == 0) {
					AppController.showGlobalToast(prefs.getContext(),
							R.string.custom_font_not_found);
					Log.i(LOG_TAG, "fonts dir is empty: " + fontsDir);
				} else
					file = files[0];
				if (file != null) {
					prevFilename = file.getName();
					final long duration = System.currentTimeMillis() - start;
					AppController.showGlobalToast(prefs.getContext(),
							R.string.custom_font_detected, prevFilename);
					Map<String, String> map = new TreeMap<String, String>();
					map.put("duration", String.valueOf(duration));
					map.put("filename", prevFilename);
					ErrorReporter.logEvent("customFontDetected", map);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString(customFontFilenameKey(subject), prevFilename);
					editor.commit();
				}
			}
			if (file != null) {
				final long duration = System.currentTimeMillis() - start;
				if (duration >= 1000L) {
					Map<String, String> map = new TreeMap<String, String>();
					map.put("duration", String.valueOf(duration));
					try {
						map.put("fontsDirExists",
								String.valueOf(fontsDir.exists()));
					} catch (Exception e) {
						Log.e(LOG_TAG, "fontsDirExistsError", e);
					}
					map.put("file", String.valueOf(file));
					ErrorReporter.logEvent("customFontSlow", map);
				}
				typeface = AppUtils.loadTypeface(file);
			}
		}
		return typeface;
	}

	@Override
	public void applyStyle(TextView view) {
		if (typeface != null)
			try {
				view.setTypeface(typeface);
			} catch (Exception e) {
				final Map<String, String> map = new TreeMap<String, String>();
				map.put("error", e.toString());
				ErrorReporter.logErrorWithDetails(
						"customFontSetTypefaceError", e, map, context);
				// On failure this drops the typeface and starts the one-week disabled period, so
				// later applyStyle calls do nothing.
				setEnabled(false);
			}
	}

}
