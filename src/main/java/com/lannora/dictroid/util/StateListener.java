/*
 * Receives the combined LicenseState flag bits whenever a FlagNotifier delivers them.
 */
package com.lannora.dictroid.util;

public interface StateListener {
	public void onStateChanged(int flags);
}
