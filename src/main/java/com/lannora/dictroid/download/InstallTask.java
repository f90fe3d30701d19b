/*
 * Steps the service drives: execute, then configure, with cancel or abortConfigure to stop and
 * dispose at the end.
 */
package com.lannora.dictroid.download;

public interface InstallTask {
	public void execute();

	public DownloadProgress getDownloadProgress();

	public void cancel();

	public boolean configure();

	public DownloadProgress getConfigureProgress();

	public void abortConfigure();

	public void dispose();
}
