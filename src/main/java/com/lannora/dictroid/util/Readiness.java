/*
 * Single query reporting whether the implementing object is ready.
 */
package com.lannora.dictroid.util;

public interface Readiness {
	public boolean isReady();
}
