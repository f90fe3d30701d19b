/*
 * Reads when this app's package was first installed, in milliseconds since the epoch as
 * PackageManager reports it, and returns -1 if the package isn't found.
 */
package com.lannora.dictroid.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

class InstallTimeReader {
	static long getFirstInstallTime(Context context) {
		PackageManager pm = context.getPackageManager();
		long firstInstallTime;
		try {
			PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			firstInstallTime = packageInfo.firstInstallTime;
		} catch (PackageManager.NameNotFoundException e) {
			firstInstallTime = -1;
		}
		return firstInstallTime;
	}
}
