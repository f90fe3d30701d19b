package com.lannora.dictroid.framework;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.lannora.dictroid.util.AppUtils;
import com.lannora.hanping.app.R;

/**
 * A class with some useful static methods.
 */
public class AppInfo {
	/**
	 * Returns the friendly name of the application based on the package name.
	 * 
	 * @param context
	 *            the context from which the friendly name is to be determined
	 * @return the friendly name of the application based on the package name,
	 *         or a generic name if the package name is not recognized
	 */
	public static String getAppName(Context context) {
		// Each known package name maps to its own name resource.
		final String packageName = context.getPackageName();
		if ("com.lannora.hanping.app.pro".equals(packageName))
			return context.getString(R.string.app_name_pro);
		// The lite and classic packages get separate names. Any other package, including renamed
		// builds, gets the generic name.
		if ("com.lannora.hanping.app.lite".equals(packageName))
			return context.getString(R.string.app_name_lite);
		else if ("com.lannora.hanping.app".equals(packageName))
			return context.getString(R.string.app_name_classic);
		else
			return context.getString(R.string.app_name_generic);
	}
	
	/**
	 * Determines and returns the version code of this application.
	 * 
	 * @return the version code of this application
	 */
	public static int getVersionCode(Context appContext) {
		// Reads the version code from package info rather than from any stored value.
		PackageInfo packageInfo = AppUtils.getOwnPackageInfo(appContext);
		return packageInfo.versionCode;
	}
}
