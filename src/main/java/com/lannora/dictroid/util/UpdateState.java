/*
 * Enumerates three update states: DEFAULT, JUST_INSTALLED and JUST_UPDATED.
 */
package com.lannora.dictroid.util;

public enum UpdateState {
	DEFAULT,
	JUST_INSTALLED,
	JUST_UPDATED,
}
