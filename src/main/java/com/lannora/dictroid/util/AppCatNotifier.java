/*
 * Runnable posted to AppCatLoader's Handler that hands the current static catalog and the
 * triggering source to each registered listener, holding the listener lock so that addListener
 * calls on other threads wait until delivery ends.
 */
package com.lannora.dictroid.util;

class AppCatNotifier implements Runnable {

	final AppCatLoader loader;
	private final DataSource dataSource;

	AppCatNotifier(AppCatLoader loader, DataSource dataSource) {
		this.loader = loader;
		this.dataSource = dataSource;
	}

	@Override
	public void run() {
		try {
			synchronized (this.loader.listeners) {
				for (AppCatListener listener : this.loader.listeners) {
					listener.onAppCatLoaded(AppCatLoader.appCat, this.dataSource);
				}
			}
		} catch (Exception e) {
			// Listener exceptions are logged here instead of escaping into the Handler's thread.
			ErrorReporter.logError("appCatListenerError", e, this.loader.context);
		}
	}

}
