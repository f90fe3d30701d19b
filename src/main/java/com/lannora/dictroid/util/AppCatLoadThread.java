/*
 * Tries the local, cache, remote and bundled sources in turn, stores the first catalog found under
 * the loader's lock, then wakes threads waiting on loadLock whether a catalog was found or not.
 */
package com.lannora.dictroid.util;

class AppCatLoadThread extends Thread {

	final AppCatLoader loader;

	AppCatLoadThread(AppCatLoader loader, String name) {
		super(name);
		this.loader = loader;
	}

	@Override
	public void run() {
		Pair2<AppCat, DataSource> p = this.loader.loadFromSources(DataSource.LOCAL, DataSource.CACHE,
				DataSource.REMOTE, DataSource.APK);
		if (p != null) {
			synchronized (this.loader) {
				this.loader.setAppCat(p.first, p.second);
			}
		}
		synchronized (this.loader.loadLock) {
			this.loader.loadLock.notifyAll();
		}
	}

}
