/*
 * Checked exception for failures loading a dictionary container, carrying either a cause or a
 * message.
 */
package com.lannora.dictroid.manager;

/**
 * Problem loading a dictionary
 *
 */
public class ContainerException extends Exception {

	public ContainerException(Exception cause) {
		super(cause);
	}

	public ContainerException(String message) {
		super(message);
	}

}
