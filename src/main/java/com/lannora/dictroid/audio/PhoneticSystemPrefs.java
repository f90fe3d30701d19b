/*
 * Holds the chosen PhoneticSystem for one preferences object; getInstance caches one instance per
 * EmberPreferences in a static map, so callers share the in-memory value. The constructor reads
 * the stored constant name and falls back to PINYIN when it is missing or invalid; an invalid name
 * is logged and removed from storage. setPhoneticSystem updates the cached value, then commits its
 * name.
 */
package com.lannora.dictroid.audio;

import android.content.SharedPreferences;

import com.lannora.dictroid.util.EmberPreferences;
import com.lannora.dictroid.util.ErrorReporter;

import java.util.HashMap;
import java.util.Map;

public class PhoneticSystemPrefs {

	/**
	 * One instance per preferences object
	 */
	private static final Map<EmberPreferences, PhoneticSystemPrefs> instances = new HashMap<EmberPreferences, PhoneticSystemPrefs>();

	public static PhoneticSystemPrefs getInstance(EmberPreferences prefs) {
		PhoneticSystemPrefs instance = instances.get(prefs);
		if (instance == null) {
			instance = new PhoneticSystemPrefs(prefs);
			instances.put(prefs, instance);
		}
		return instance;
	}
	
	private final SharedPreferences prefs;

	private PhoneticSystem phoneticSystem;

	private PhoneticSystemPrefs(EmberPreferences prefs) {
		this.prefs = prefs;
		String def = prefs.getString("phoneticSystem", null);
		if (def != null) {
			try {
				// valueOf throws for a stored name that matches no constant, which leads to the
				// logging and removal below.
				phoneticSystem = PhoneticSystem.valueOf(def);
			} catch (Throwable t) {
				ErrorReporter.logError("phoneticSystemPrefError", t, prefs.getContext());
				SharedPreferences.Editor editor = this.prefs.edit();
				editor.remove("phoneticSystem");
				editor.commit();
			}
		}
		if (phoneticSystem == null)
			phoneticSystem = PhoneticSystem.PINYIN;
	}

	public PhoneticSystem getPhoneticSystem() {
		return phoneticSystem;
	}

	public void setPhoneticSystem(PhoneticSystem phoneticSystem) {
		this.phoneticSystem = phoneticSystem;
		SharedPreferences.Editor editor = prefs.edit();
		// The constant's name, not its label, is stored so that valueOf can read it back.
		editor.putString("phoneticSystem", phoneticSystem.name());
		editor.commit();
	}

}
