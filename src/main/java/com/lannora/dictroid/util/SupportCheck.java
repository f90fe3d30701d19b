/*
 * Single query reporting whether the implementing object is supported.
 */
package com.lannora.dictroid.util;

public interface SupportCheck {
	public boolean isSupported();
}
