/*
 * Delivers LicenseState's current flags to its listeners on the handler's thread. Flags are read
 * at delivery time, so changes made after posting and before running arrive together.
 */
package com.lannora.dictroid.util;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

class FlagNotifier implements Runnable {
	FlagNotifier(LicenseState licenseState) {
		this.owner = licenseState;
	}
	
	@Override
	public void run() {
		if (this.owner.flags != 0) {
			List<StateListener> listeners;
			// The list is copied under its lock so listeners run without holding it.
			synchronized (this.owner.listeners) {
				listeners =
						new ArrayList<StateListener>(
								this.owner.listeners);
			}
			if (listeners.isEmpty()) {
				Log.d(LicenseState.TAG, "No one listening to state flags");
			} else {
				for (StateListener listener : listeners) {
					listener.onStateChanged(
							this.owner.flags);
				}
			}
		}
	}
	
	final LicenseState owner;
}
