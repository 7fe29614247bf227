/*
 * Answers whether a service with a given class name currently appears among the running services
 * reported by ActivityManager.
 */
package com.synoza.video.service;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class SystemManager {

	/**
	 * 判断名为 className 的服务是否在运行
	 */
	public static boolean isServiceRunning(Context context, String className) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for every running service rather than a limited number.
		List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
		if (services != null) {
			for (ActivityManager.RunningServiceInfo info : services) {
				// Exact, case-sensitive match against the component's class name, so className
				// must be the fully qualified name.
				if (info.service.getClassName().equals(className)) {
					return true;
				}
			}
		}
		return false;
	}
}
