/*
 * Contract for objects that act on an Intent passed to them.
 */
package com.lannora.dictroid.util;

import android.content.Intent;

/**
 * Handles an intent.
 */
public interface IntentHandler {
	public void handleIntent(Intent intent);
}
