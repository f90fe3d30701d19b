/*
 * Builds a DownloadInstaller from stored InstallParams for each listener it is given.
 */
package com.lannora.dictroid.ui;

import com.lannora.dictroid.download.DownloadListener;
import com.lannora.dictroid.download.InstallTask;
import com.lannora.dictroid.download.InstallTaskFactory;

class InstallerFactory implements InstallTaskFactory {

	final DictionaryInstallService service;
	private final InstallParams params;

	InstallerFactory(final DictionaryInstallService dictionaryInstallService,
			final InstallParams newParams) {
		this.service = dictionaryInstallService;
		this.params = newParams;
	}

	/**
	 * @see com.lannora.dictroid.download.InstallTaskFactory#create(com.lannora.dictroid.download.DownloadListener)
	 */
	@Override
	public InstallTask create(final DownloadListener listener) {
		// Each call makes a new installer with its own copy of the URL list; an empty list makes
		// the constructor throw IllegalArgumentException.
		return new DownloadInstaller(this.params.zipUrls,
				this.params.expectedLength, this.params.targetDir, listener);
	}

}
