/*
 * Callback target taking text and a locale; TtsSpeakOnInit hands its pending text to it.
 */
package com.lannora.dictroid.ui;

import java.util.Locale;

public interface LocaleAvailabilityChecker {
	boolean isLocaleSupported(String text, Locale locale);
}
