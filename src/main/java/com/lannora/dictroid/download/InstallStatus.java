package com.lannora.dictroid.download;

/**
 * States outside a running task. fail, succeed and markAborted set the last three.
 */
public enum InstallStatus {
	/** Not running/has completed or never ran. */
	DORMANT,
	/** Install has succeeded. */
	SUCCEEDED,
	/** Install has failed due to error */
	FAILED,
	/** Install was aborted by request. */
	ABORTED;
}
