package com.lannora.dictroid.download;

/**
 * Set with setListener. A throw from any callback is logged rather than propagated.
 */
public interface InstallListener {
	/** Called on the main thread once the install has started */
	public void onStart(InstallResult result);

	/** Called in the main thread once the install has failed */
	public void onFailure(InstallResult result, Exception error);

	/** Called in the main thread once the install has succeeded */
	public void onSuccess(InstallResult result);

	/** Called in the main thread once the install has been aborted by request */
	public void onAbort(InstallResult result);
}
