package com.lannora.dictroid.download;

/**
 * Factory class which creates install tasks.
 */
public interface InstallTaskFactory {

	/**
	 * Called once per accepted startInstall, with the service's own callback.
	 */
	public InstallTask create(DownloadListener callback);

}
