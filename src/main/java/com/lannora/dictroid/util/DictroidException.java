/*
 * Checked exception for app failures, with or without a message.
 */
package com.lannora.dictroid.util;

public class DictroidException extends Exception {

	public DictroidException() {
		super();
	}

	public DictroidException(String message) {
		super(message);
	}

}
