package com.lannora.dictroid.download;

/**
 * Interface for transferring content.
 */
public interface Transfer {
	/** Begins the transfer. */
	public void start();

	/** Cancels the transfer. */
	public void cancel();
}
