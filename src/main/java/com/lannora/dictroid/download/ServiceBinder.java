package com.lannora.dictroid.download;

import android.os.Binder;

/**
 * Binder through which clients access the service.
 */
public class ServiceBinder extends Binder {

	/**
	 * Returns the service object itself, so clients must share its process.
	 */
	final DownloadService service;

	public ServiceBinder(final DownloadService service) {
		super();
		this.service = service;
	}

	public DownloadService getService() {
		return service;
	}
}
