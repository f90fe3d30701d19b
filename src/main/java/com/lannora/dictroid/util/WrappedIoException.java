/*
 * An IOException that keeps only the wrapped exception's message, not its cause.
 */
package com.lannora.dictroid.util;

import java.io.IOException;

class WrappedIoException extends IOException {
	public WrappedIoException(IOException e) {
		super(e.getMessage());
	}
}
