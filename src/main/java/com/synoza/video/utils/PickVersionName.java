/*
 * Reads this package's versionName from the PackageManager. If the package can't be found, the
 * trace is printed and "" is returned, which NetUtil then sends as versioncode.
 */
package com.synoza.video.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class PickVersionName {

	/**
	 * 清单中的 versionName
	 */
	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return "";
		}
	}
}
