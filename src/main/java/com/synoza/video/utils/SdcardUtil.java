/*
 * Returns 0 only when the external storage state is MEDIA_MOUNTED; read-only, removed or absent
 * storage gives 1.
 */
package com.synoza.video.utils;

import android.os.Environment;

public class SdcardUtil {

	/**
	 * 外部存储可读写时返回 0,否则返回 1
	 */
	public static int checkCard() {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return 0;
		}
		return 1;
	}
}
