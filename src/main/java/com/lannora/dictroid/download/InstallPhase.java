package com.lannora.dictroid.download;

/**
 * Any of these means a task is active, so startInstall refuses to begin another.
 */
public enum InstallPhase {
	/** waiting for download source connection to be established */
	WAITING,
	/** downloading data */
	DOWNLOADING,
	/** configuring downloaded data */
	CONFIGURING,
	/** aborting waiting on connection, downloading, or configuring tasks */
	ABORTING;
}
