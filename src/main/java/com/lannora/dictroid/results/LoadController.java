/*
 * Blocks a loading thread while getState reports PAUSED, then tells it whether to keep going once
 * the state changes.
 */
package com.lannora.dictroid.results;

public abstract class LoadController {

	// STATIC DATA

	private static final String TAG = LoadController.class.getSimpleName();

	// INSTANCE DATA

	protected final Object lock;

	// PUBLIC INTERFACE

	public LoadController(final Object lock) {
		this.lock = lock;
	}

	public boolean shouldContinue() {
		Thread.yield();
		synchronized (lock) {
			while (true) {
				LoadState state = getState();
				if (state == LoadState.PAUSED) {
					try {
						// Interrupts are swallowed, so another thread must notify on lock after
						// changing the state.
						lock.wait();
					} catch (InterruptedException exc) {
						// continue on to re-check load state
					}
				} else {
					return state != LoadState.ABORTED;
				}
			}
		}
	}

	public Object getLock() {
		return lock;
	}

	public abstract LoadState getState();

}
