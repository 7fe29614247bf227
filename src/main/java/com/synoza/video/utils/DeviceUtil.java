/*
 * Produces the device identifier that NetUtil sends as machinecode. It tries the telephony device
 * ID first, then the platform ANDROID_ID, then a random UUID kept in the shared preferences, so
 * later calls return the same value. GlobalApplication.mContext must be set before the first call.
 */
package com.synoza.video.utils;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.synoza.video.service.GlobalApplication;

import java.util.UUID;

public class DeviceUtil {

	/**
	 * Preference key for the fallback UUID. ShareUtil.clearAll removes it, so after a clear a new
	 * UUID is made when the first two sources are empty.
	 */
	private static final String KEY_MACHINE_ID = "machine_id";

	/**
	 * 本机标识(machinecode):IMEI,取不到时用 ANDROID_ID,再取不到时用保存下来的随机 id
	 */
	public static String getImei() {
		Context context = GlobalApplication.mContext;
		String id = null;
		try {
			// getDeviceId can throw, for example without the phone-state permission; the catch
			// logs it and leaves id null so the fallbacks run.
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			id = tm.getDeviceId();
		} catch (Exception e) {
			MyLogUtil.e("getDeviceId: " + e);
		}
		if (TextUtils.isEmpty(id)) {
			id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		if (TextUtils.isEmpty(id)) {
			// The stored id is read before a new one is generated, so the UUID is created at most
			// once per preference file.
			id = ShareUtil.getString(KEY_MACHINE_ID, "");
			if (TextUtils.isEmpty(id)) {
				id = getUuid();
				ShareUtil.setString(KEY_MACHINE_ID, id);
			}
		}
		return id;
	}

	public static String getUuid() {
		return UUID.randomUUID().toString();
	}
}
