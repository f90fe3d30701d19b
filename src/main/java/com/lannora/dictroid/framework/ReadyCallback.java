package com.lannora.dictroid.framework;

/**
 * A simple callback interface to indicate that some operation is complete.
 */
public interface ReadyCallback {
	/**
	 * Called when the operation is complete.
	 */
	public void onComplete();
}
