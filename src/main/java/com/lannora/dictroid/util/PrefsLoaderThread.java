/*
 * Creates the encoder for EmberPreferences on a background thread. Then, while holding
 * writerState, it publishes the encoder, encodes and commits any values queued in pendingWrites,
 * and wakes threads waiting on writerState.
 */
package com.lannora.dictroid.util;

import com.lannora.dictroid.crypto.KeyedCodec;

import java.util.Map;

class PrefsLoaderThread extends Thread {
	PrefsLoaderThread(EmberPreferences prefs, String threadName) {
		super(threadName);
		this.prefs = prefs;
	}
		
	@Override
	public void run() {
		setPriority(Thread.NORM_PRIORITY);
		if (prefs.encoder == null) {
			KeyedCodec encoder = null;
			try {
				String deviceId = AppUtils.getDeviceId(this.prefs.context);
				if (StringUtils.isBlank(deviceId)) {
					deviceId = "UNKNOWN";
				}
				encoder = new KeyedCodec(
						EmberPreferences.key,
						this.prefs.context.getPackageName(),
						deviceId);
			} catch (Exception e) {
				// the encoder could not be created; it stays null
			}
			
			// writerState is locked before pendingWrites. Any code holding both must take them in
			// this order to avoid deadlock.
			synchronized (this.prefs.writerState) {
				this.prefs.encoder = encoder;
				if (!this.prefs.pendingWrites.isEmpty()) {
					// flush writes queued before the encoder was ready
					synchronized (this.prefs.pendingWrites) {
						for (Map.Entry<String, String> entry :
							this.prefs.pendingWrites.entrySet()) {
							String value = entry.getValue();
							if (StringUtils.isBlank(value)) {
								ErrorReporter.logEvent("blankOp", null);
							}
							// Blank values are only reported, then encoded and stored like any
							// other. A single commit covers all queued entries.
							value = this.prefs.encoder.encode(value);
							this.prefs.editor.putString(entry.getKey(), value);
						}
						this.prefs.editor.commit();
						this.prefs.pendingWrites.clear();
					}
				}
				// The state is set to 2 before notifyAll, so woken waiters see the new value.
				this.prefs.writerState.set(2);
				this.prefs.writerState.notifyAll();
			}
		}
	}
	
	final EmberPreferences prefs;
}
