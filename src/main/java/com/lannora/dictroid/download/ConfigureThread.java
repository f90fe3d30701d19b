/*
 * Runs the task's configure step on its own thread and ends the install: true calls succeed, false
 * calls markAborted, and an exception calls fail.
 */
package com.lannora.dictroid.download;

class ConfigureThread extends Thread {
	final ServiceCallback callback;

	ConfigureThread(final ServiceCallback callback, final String name) {
		super(name);
		this.callback = callback;
	}

	@Override
	public void run() {
		try {
			if (callback.service.task.configure()) {
				callback.service.succeed();
			} else {
				callback.service.markAborted();
			}
		} catch (final Exception e1) {
			callback.service.fail(e1);
		}
	}
}
