/*
 * Turns task notifications into service state. onStart records the sizes and enters DOWNLOADING,
 * and onDone enters CONFIGURING and starts ConfigureThread. Errors and cancels end the install
 * through fail and markAborted, and entry and byte events are ignored.
 */
package com.lannora.dictroid.download;

import java.util.zip.ZipEntry;

/**
 * Updates the service's state from the install task's notifications.
 */
class ServiceCallback extends DownloadListener {

	final DownloadService service;

	ServiceCallback(final DownloadService service) {
		this.service = service;
	}

	@Override
	public void onEntry(final ZipEntry entry) {
		// nothing
	}

	@Override
	public void onBytes(final long bytesPastStart) {
		// nothing
	}

	@Override
	public void onStart(final long contentLength,
			final int zipEntriesEstimate) {
		service.state = InstallPhase.DOWNLOADING;
		service.totalBytes = contentLength;
		service.entryCount = zipEntriesEstimate;
		service.handler.post(new StartedRunnable(this));
	}

	@Override
	public void onDone() {
		// Set before the thread starts, so an abort in between calls abortConfigure.
		service.state = InstallPhase.CONFIGURING;
		// configure on a separate thread
		new ConfigureThread(this, "configureThread").start();
	}

	@Override
	public void onError(final Exception error) {
		service.fail(error);
	}

	@Override
	public void onCancel() {
		service.markAborted();
	}
}
