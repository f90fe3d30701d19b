package com.lannora.dictroid.download;

/**
 * Passed to callback for status update.
 */
public interface InstallResult {

}
