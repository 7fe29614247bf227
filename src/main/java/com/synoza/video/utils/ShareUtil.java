/*
 * Every accessor reopens the private preference file through GlobalApplication.mContext, so that
 * context must be set before use. Writes use commit, which stores synchronously and blocks the
 * caller until done. clearAll wipes every key, including the uid that NetUtil sends and the
 * fallback device id that DeviceUtil keeps.
 */
package com.synoza.video.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.synoza.video.service.GlobalApplication;

/**
 * SharedPreferences 读写工具,文件名为 ConstantUtil.SHARE_FILE_NAME
 */
public class ShareUtil {

	private static SharedPreferences getSp() {
		return GlobalApplication.mContext.getSharedPreferences(ConstantUtil.SHARE_FILE_NAME, Context.MODE_PRIVATE);
	}

	public static String getString(String key, String defValue) {
		return getSp().getString(key, defValue);
	}

	public static void setString(String key, String value) {
		getSp().edit().putString(key, value).commit();
	}

	public static int getInt(String key, int defValue) {
		return getSp().getInt(key, defValue);
	}

	public static void setInt(String key, int value) {
		getSp().edit().putInt(key, value).commit();
	}

	public static long getLong(String key, long defValue) {
		return getSp().getLong(key, defValue);
	}

	public static void setLong(String key, long value) {
		getSp().edit().putLong(key, value).commit();
	}

	public static void clearAll() {
		getSp().edit().clear().commit();
	}
}
