/*
 * Four sources data can come from: local, cache, remote, APK.
 */
package com.lannora.dictroid.util;

public enum DataSource {
	LOCAL, CACHE, REMOTE, APK,
}
