/*
 * Shows short toasts with the application context; showToast only delegates to showToastSafe.
 */
package com.synoza.video.utils;

import android.widget.Toast;

import com.synoza.video.service.GlobalApplication;

public class ToastUtil {

	public static void showToast(String text) {
		showToastSafe(text);
	}

	/**
	 * 可在任意线程调用:不在主线程时交给主线程的 handler 显示
	 */
	public static void showToastSafe(final String text) {
		// The current thread id is compared with the main thread id. Off the main thread, the
		// toast is posted to the main handler and shown later, so the call returns before it
		// appears.
		if (android.os.Process.myTid() == GlobalApplication.getMainThreadId()) {
			Toast.makeText(GlobalApplication.mContext, text, Toast.LENGTH_SHORT).show();
		} else {
			GlobalApplication.getApplication().getMainThreadHandler().post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(GlobalApplication.mContext, text, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}
}
