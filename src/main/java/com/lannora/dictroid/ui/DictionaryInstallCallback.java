/*
 * Passes install service events on to the DictionaryInstallActivity reached through the service
 * connection, mapping success, failure and abort to InstallStatus values; start events are
 * ignored.
 */
package com.lannora.dictroid.ui;

import com.lannora.dictroid.download.InstallListener;
import com.lannora.dictroid.download.InstallResult;
import com.lannora.dictroid.download.InstallStatus;
import com.lannora.dictroid.util.SqliteDbUtils;

class DictionaryInstallCallback implements InstallListener {
	final DictionaryServiceConnection connection;

	DictionaryInstallCallback(DictionaryServiceConnection connection) {
		this.connection = connection;
	}

	public void onSuccess(InstallResult result) {
		// The result is cast to InstallParams, so an InstallResult of any other type throws
		// ClassCastException here.
		connection.activity.onInstallResult(InstallStatus.SUCCEEDED, (InstallParams) result);
	}

	public void onFailure(InstallResult result, Exception exception) {
		// Corruption errors show the database error dialog with no file, which finishes the
		// activity, instead of reporting FAILED.
		if (SqliteDbUtils.isCorruptionError(exception))
			connection.activity.prompter.showDatabaseErrorDialog(exception, null);
		else
			connection.activity.onInstallResult(InstallStatus.FAILED, (InstallParams) result);
	}

	@Override
	public void onStart(InstallResult result) {
		// DO NOTHING
	}

	public void onAbort(InstallResult result) {
		connection.activity.onInstallResult(InstallStatus.ABORTED, (InstallParams) result);
	}
}
